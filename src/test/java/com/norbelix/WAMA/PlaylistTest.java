/*
 * Tests the playlist screen, its playlist manager and the Playlist and AudioItem types under
 * Robolectric. Before each test a receiver turns every manager broadcast into a short string such
 * as "PLAYLIST_NOT_LOADED STALE", so a test can compare the exact order of load, expand, save and
 * error events. open() builds the activity and lets the Host run until the adapter has rows.
 * close() tears the screen down so the playlist file gets written, and tests then edit that file
 * in the app's files directory to make the next open() load it, expand the arrays again or fail.
 * The last tests call Playlist, AudioItem and checkState directly, with no screen.
 */
package com.norbelix.WAMA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the playlist file in the app's files directory. saved() resolves it, and the service
     * test passes the same name to buildLoadIntent, so both look at one file.
     */
    private static final String FILE = "Audio558736_playlist.json";
    /**
     * Filled by the receiver in arrival order. Tests clear it, either through close() or directly,
     * before the step whose broadcasts they check, so that earlier loads and saves don't appear in
     * the comparison.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Made anew for each test in listen(). Its app is the context whose LocalBroadcastManager
     * delivers the recorded events and whose files directory holds the saved playlist.
     */
    private Host host;
    /**
     * Null whenever no screen is open. leave() checks this, and adapter() assumes a screen exists.
     */
    private ActivityController<Audio558736> controller;

    /**
     * Records the playlist manager's broadcasts as "NAME" or "NAME STATUS".
     */
    @Before
    public void listen() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // All five actions go on one filter, so a single receiver records them in the order they
        // arrive, whichever action each one carries.
        for (String action : new String[]{Audio558736_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audio558736_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, Audio558736_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                Audio558736_PlaylistManager.ACTION_PLAYLIST_SAVED, Audio558736_PlaylistManager.ACTION_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches only if every category it carries is in the filter, so this admits
        // broadcasts that carry the default category as well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio558736_PlaylistManager.EXTRA_STATUS);
                String action = intent.getAction();
                // Keeps only the text after the last dot and appends the status if there is one.
                // For example, a not-loaded action with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND", and an expanded action without a status is
                // recorded as just "PLAYLIST_EXPANDED".
                events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void leave() {
        // Tests that never built a screen, and tests that already called close(), leave controller
        // null, so teardown has nothing to destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private PlaylistAdapter adapter() {
        // Null until the activity has given its RecyclerView an adapter. The cancelled-load test
        // relies on it staying null.
        return (PlaylistAdapter) controller.get().mRecyclerView.getAdapter();
    }

    /** Opens the screen, runs the host until the rows show and gives them. */
    private List<AudioItem> open() {
        controller = Robolectric.buildActivity(Audio558736.class).setup();
        // The condition needs both an adapter and at least one row, so open() returns only after a
        // load or an expand has reached the screen.
        host.waitFor(() -> adapter() != null && adapter().getItemCount() > 0);
        // Returns the adapter's own item list rather than a copy, so tests can check by identity
        // whether a later open or refresh replaced it.
        return adapter().playlist.items;
    }

    /** Leaves the screen, which saves the playlist, and forgets what was heard so far. */
    private void close() {
        leave();
        controller = null;
        // Lets the host finish the work queued by the teardown before the events are cleared, so
        // the file is written and its save broadcast doesn't show up in the next step's list.
        host.run();
        events.clear();
    }

    private File saved() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /**
     * Overwrites the saved playlist with the given text as UTF-8. Tests use it to make a save look
     * stale, truncated or shorter than the track arrays.
     */
    private void save(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(saved())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject readSaved() throws Exception {
        // Reads the whole file and parses it as one JSON object. It throws, and so fails the test,
        // if the file is missing or isn't JSON.
        return new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Builds a playlist without any screen from four parallel arrays of URI, title, description
     * and type, one entry per track. Index 0 is "a.wav" with title "A", and so on up to index 2.
     */
    private static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
        expander.addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"file", "file", "file"});
        return expander.build();
    }

    @Test
    public void firstStartOnlineExpandsTheTrackArraysAndSavesThem() throws Exception {
        List<AudioItem> rows = open();

        // With no saved file the load reports NOT_FOUND, and only then are the track arrays
        // expanded and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(3, rows.size());
        assertEquals("Sample Tone", rows.get(0).title);
        assertTrue(rows.get(2).type.isLiveStream());
        JSONObject json = readSaved();
        assertEquals(3, json.getJSONArray("items").length());
        // The timestamp is in epoch milliseconds and must fall within the last minute, which shows
        // that this run wrote it.
        assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < 60000);
    }

    @Test
    public void secondStartWithinADayLoadsTheSavedRows() {
        List<AudioItem> first = open();
        close();

        List<AudioItem> second = open();

        // The screen saves a loaded playlist again at once.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        // The second open must give new objects read from the file that are still equal, row for
        // row, to the ones first expanded.
        assertNotSame(first, second);
        assertEquals(first, second);
    }

    @Test
    public void aSavedFileOlderThanADayIsExpandedAgain() throws Exception {
        open();
        close();
        // Moves the timestamp back 90000000 ms, which is 25 hours and so past a day. The next open
        // therefore reports STALE and expands again, and the new save writes a current timestamp.
        save(readSaved().put("timestamp", System.currentTimeMillis() - 90000000L).toString());

        open();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertTrue(System.currentTimeMillis() - readSaved().getLong("timestamp") < 60000);
    }

    @Test
    public void aSavedFileThatIsNoPlaylistIsExpandedAgain() throws Exception {
        // An unfinished JSON array can't be parsed, so the load ends in ERROR_LOADING and the
        // three rows come from an expand. Only the first two events are checked.
        save("{\"items\": [");

        assertEquals(3, open().size());

        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", events.get(0));
        assertEquals("PLAYLIST_EXPANDED", events.get(1));
    }

    @Test
    public void aServiceWaitingForThePlaylistPlaysTheExpandedOne() {
        // A play request, as a finished download sends it, reaches a new process before any playlist exists.
        Intent play = new Intent("com.norbelix.WAMA.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.norbelix.WAMA.extra.TRACK_INDEX", 1)
                .putExtra("com.norbelix.WAMA.extra.PLAYLIST_ID", "Audio558736/playlist_1001244_841869_558736")
                .putExtra("com.norbelix.WAMA.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0,
                        Audio558736_PlaylistManager.buildLoadIntent(host.app, FILE), 0));
        // Starts the play request at AudioService before any screen exists.
        host.start(play);

        List<AudioItem> rows = open();

        // After the screen's expand the service's current item equals row 1, which is the
        // TRACK_INDEX that the play request carried.
        assertEquals(rows.get(1), host.service(AudioService.class).getCurrentItem());
    }

    @Test
    public void refreshExpandsAndSavesAgain() {
        List<AudioItem> before = open();
        events.clear();

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // The menu click only queues the refresh, so the host has to run before the broadcasts can
        // be read.
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // The refresh builds a new list whose items are equal to the old ones.
        assertNotSame(before, adapter().playlist.items);
        assertEquals(before, adapter().playlist.items);
    }

    @Test
    public void aCancelledRefreshStopsTheSpinnerAndKeepsTheRows() throws Exception {
        open();
        close();
        JSONObject json = readSaved();
        // Drops the third row and moves the timestamp back one hour, which is within a day. The
        // next open therefore loads two rows from the file instead of expanding three, so two rows
        // after the cancel show that the refresh replaced nothing.
        json.getJSONArray("items").remove(2);
        save(json.put("timestamp", System.currentTimeMillis() - 3600000L).toString());
        assertEquals(2, open().size());
        events.clear();
        MenuItem refresh = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // An expanded action view on the refresh item is the spinner that shows a refresh is under
        // way.
        assertTrue(refresh.isActionViewExpanded());
        // The cancel reaches the manager while the expand still waits in the queue.
        host.start(new Intent(Audio558736_PlaylistManager.ACTION_CANCEL, null, host.app, Audio558736_PlaylistManager.class));
        host.run();

        // Only the cancel error is broadcast, with no expand and no save after it.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, adapter().getItemCount());
    }

    @Test
    public void offlineTheRowsComeFromTheResourcesAtOnce() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a disconnected Wi-Fi network as the active network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // Uses no waitFor, because offline the rows must be present as soon as setup returns.
        controller = Robolectric.buildActivity(Audio558736.class).setup();

        assertEquals(3, adapter().getItemCount());
        // Row 2 is the live stream, and its URI comes from resources.
        assertEquals("http://example.com:8000/live", adapter().playlist.getTrackUri(2));
        // Empties the record of started services and checks that none of them was the playlist
        // manager.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertFalse(i.getComponent().getClassName().endsWith("PlaylistManager"));
        }
    }

    @Test
    public void aCancelDuringTheLoadEndsInCancelledLoading() {
        // The screen is set up without waitFor. The loop takes started services off the record and
        // skips the others until it reaches the manager's load intent.
        controller = Robolectric.buildActivity(Audio558736.class).setup();
        Intent load = shadowOf(host.app).getNextStartedService();
        while (!Audio558736_PlaylistManager.ACTION_LOAD.equals(load.getAction())) {
            load = shadowOf(host.app).getNextStartedService();
        }

        // The cancel reaches the manager while its load still waits in the queue.
        host.start(new Intent(Audio558736_PlaylistManager.ACTION_CANCEL, null, host.app, Audio558736_PlaylistManager.class));
        // The load is delivered after the cancel, so when it runs it finds the cancel already
        // recorded.
        host.start(load);
        host.run();

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
        // The outcome can also be read back later through readStatus, with only a context, and not
        // just from the broadcast.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio558736_PlaylistManager.readStatus(host.app));
        // The cancelled load never handed any rows to the screen.
        assertEquals(null, adapter());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEnds() {
        Playlist playlist = threeTracks();
        // Starts at the last of the three tracks to test how each mode treats the end.
        playlist.setCurrentIndex(2);

        // With repeat OFF, a manual next from the last index fails and the index stays at 2.
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance repeat index 2.
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a manual next from 2 to 0, and the previous() after it wraps from 0
        // back to 2.
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, previous() still steps from 2 to 1 rather than repeating the track.
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous() at index 0 fails and leaves the index at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order visits index 2, then 0, then 1. Current index 2 is its first entry, so next
        // goes to 0, then to 1, and then fails at the end of the order. previous() from 1 goes
        // back to 0.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);

        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // A playlist switched to SHUFFLE without a fitting order, as a loaded one is, gets one first.
        playlist.shuffleOrder = new ArrayList<>();
        playlist.next(Playlist.AdvanceType.MANUAL);
        // The new order is random, so the check goes through a TreeSet. Duplicates collapse there,
        // and it checks only that the distinct values are exactly 0, 1 and 2.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(playlist.shuffleOrder)));
    }

    @Test
    public void checkStateRefusesOtherThreads() throws Exception {
        // Passes on the thread that runs the test.
        Playlist.checkState();
        // A one-element array lets the lambda hand back the exception, and join() makes its write
        // visible before the check.
        final Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                Playlist.checkState();
            } catch (IllegalStateException e) {
                thrown[0] = e;
            }
        });
        thread.start();
        thread.join();

        // If nothing was thrown the slot is still null, and instanceof on null is false, so the
        // test fails.
        assertTrue(thrown[0] instanceof IllegalStateException);
    }

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "T", "D", AudioItem.Type.LIVE_STREAM);
        item.songName = "S";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertEquals(item, copy);
        // songName is set after construction, so this checks that it survives the parcel too.
        assertEquals("S", copy.songName);
    }
}
