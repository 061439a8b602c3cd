/*
 * Drives playback through the activity's rows, buttons, menus and seek bar, then checks the
 * AudioService's state, the player views and the positions stored in the cache map. Each action is
 * followed by host.run so that started intents and broadcasts settle, and play advances the main
 * looper's clock so tracks progress and end. Every track lasts 60000 ms, as set by Host's media
 * info, which the 61000 ms steps and the 1:00 total rely on. setUp gives rows 1 and 2 remote URLs,
 * while row 0 keeps its loaded URI, sample.wav as the map lookups show.
 */
package com.norbelix.WAMA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio558736 activity;
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        activity = Robolectric.buildActivity(Audio558736.class).setup().get();
        host.waitFor(() -> activity.mRecyclerView.getAdapter() != null
                && activity.mRecyclerView.getAdapter().getItemCount() > 0);
        playlist = ((PlaylistAdapter) activity.mRecyclerView.getAdapter()).playlist;
        // Remote URLs make these rows stream, as nextAndPreviousMove checks with isStreaming.
        playlist.items.get(1).uri = "http://127.0.0.1:9/remote.mp3";
        playlist.items.get(2).uri = "http://127.0.0.1:9/live";
        // The same instance that Host binds and starts, so its state matches what the activity
        // drives.
        service = host.service(AudioService.class);
    }

    private void tap(int row) {
        rowView(activity, row).performClick();
        host.run();
    }

    /** A row as the list shows it now. */
    static View rowView(Audio558736 activity, int row) {
        // Measure and layout at 480 by 800 make the list create holders for its rows; a row
        // outside that area has no holder.
        activity.mRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.mRecyclerView.layout(0, 0, 480, 800);
        return activity.mRecyclerView.findViewHolderForAdapterPosition(row).itemView;
    }

    /** The player state art of a row, 0 when it shows none. */
    private int stateArt(int row) {
        ImageView state = (ImageView) rowView(activity, row).findViewById(R.id.item_state);
        // getCreatedFromResId gives the drawable resource the image was loaded from.
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /** Lets the clock run; a track reaching its end completes. */
    private void play(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playingTitle() {
        return service.getCurrentItem().title;
    }

    @Test
    public void tapOnRowPlaysIt() {
        tap(0);

        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Sample Tone", text(R.id.track_title));
        // 60000 ms formats as 1:00.
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void theTappedRowShowsPlayingThenPaused() {
        tap(1);

        // While playing, only the tapped row shows art, ic_play, which becomes ic_pause once
        // paused.
        assertEquals(R.drawable.ic_play, stateArt(1));
        assertEquals(0, stateArt(0));
        assertEquals(0, stateArt(2));

        click(R.id.pause);

        assertEquals(R.drawable.ic_pause, stateArt(1));

        click(R.id.play);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();

        // Stopping removes the row's art.
        assertEquals(0, stateArt(1));
    }

    @Test
    public void aStoppedPositionOutlivesTheProcess() {
        tap(1);
        play(20000);
        int stopped = service.getCurrentPosition();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        // The process ends: no service is destroyed, and the next start has only the files.
        setUp();
        tap(1);

        assertTrue(stopped >= 20000);
        assertTrue(service.getCurrentPosition() >= stopped);
        // Resuming must start within 1 s of where playback stopped.
        assertTrue(service.getCurrentPosition() - stopped < 1000);
    }

    @Test
    public void pauseThenPlayResumes() {
        tap(2);
        play(5000);
        click(R.id.pause);
        int paused = service.getCurrentPosition();

        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertTrue(paused >= 5000 && paused < 6000);

        // The paused time blinks.
        play(600);
        // 600 ms in, the current time is in its hidden phase.
        assertFalse(shown(R.id.time_current));

        play(2400);
        click(R.id.play);

        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        // Playing again ends the blink with the time shown.
        assertTrue(shown(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= paused);
    }

    @Test
    public void rowMenuPausesAndStopsTheCurrentTrack() {
        tap(0);
        // Item id 0 targets the row that is playing.
        activity.onContextItemSelected(row(16, 0));
        host.run();

        assertTrue(service.isPaused());

        activity.onContextItemSelected(row(17, 0));
        host.run();

        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    private static RoboMenuItem row(int group, int position) {
        // The item id holds the row position the menu acts on.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void stopResetsAndPauseAndStopStoreWhereTheTrackStartsAgain() {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        tap(0);
        play(5000);
        click(R.id.pause);
        int paused = service.getCurrentPosition();

        // Pausing writes the position into the map under row 0's URI.
        assertEquals(paused, map.getPosition("sample.wav"));

        click(R.id.play);
        play(2000);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        int stopped = map.getPosition("sample.wav");

        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        // Stop resets the time view to 0:00 and clears the title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        // The stored position includes the 2000 ms played after resuming.
        assertTrue(stopped >= paused + 2000);

        tap(0);

        // Tapping again resumes at or after the stored position, within 1 s of it.
        assertTrue(service.getCurrentPosition() - stopped < 1000);
        assertTrue(service.getCurrentPosition() >= stopped);
    }

    @Test
    public void nextAndPreviousMove() {
        tap(0);
        click(R.id.next);

        // Next after row 0 is row 1, whose remote URL is streamed.
        assertEquals("Remote Track", playingTitle());
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());

        click(R.id.prev);

        assertEquals("Sample Tone", playingTitle());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void seekMovesTheTime() {
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 30000 ms, which shows as
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();

        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, service.getCurrentPosition());
    }

    @Test
    public void repeatAndShuffleDecideWhatPlaysWhenATrackEnds() {
        click(R.id.indicator_repeat);
        tap(0);
        // 61000 ms passes the 60000 ms end, so with repeat on the same track starts again.
        play(61000);

        assertEquals("Sample Tone", playingTitle());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        // With this order, the track after row 0 is row 2.
        playlist.shuffleOrder = Arrays.asList(0, 2, 1);
        play(61000);

        assertEquals("Live Radio", playingTitle());

        play(61000);
        // Two more ends go through row 1 and back to row 0.
        play(61000);

        assertEquals("Sample Tone", playingTitle());
    }

    @Test
    public void theLastTrackEndingWithoutRepeatStops() {
        tap(2);
        // The end of row 2 stops the service instead of moving on.
        play(61000);

        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        // A URI that cannot be opened leaves the service stopped and puts an error in the title.
        playlist.items.get(0).uri = "missing.wav";
        tap(0);

        assertTrue(service.isStopped());
        assertEquals("Unable to open Sample Tone.", text(R.id.track_title));
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() {
        // Waits until the playlist file is written, since the load intent names that file.
        host.waitFor(() -> new File(activity.getFilesDir(), "Audio558736_playlist.json").exists());
        // With no playlist in the service, the play request names one it must load first.
        service.setPlaylist(null);
        Intent intent = new Intent("com.norbelix.WAMA.audio.action.PLAY", null, activity, AudioService.class)
                .putExtra("com.norbelix.WAMA.extra.TRACK_INDEX", 0)
                .putExtra("com.norbelix.WAMA.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.norbelix.WAMA.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
                        Audio558736_PlaylistManager.buildLoadIntent(activity, "Audio558736_playlist.json"), 0));
        activity.startService(intent);
        // waitFor runs the load and the play, in whatever order they are started, until playback
        // begins.
        host.waitFor(() -> service.isPlaying());

        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Sample Tone", playingTitle());
    }
}
