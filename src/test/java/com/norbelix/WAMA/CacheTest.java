/*
 * Drives the audio cache through the activity's row menu against a local HTTP server, then checks
 * the cache service's item state, the cache map, the saved map file, the row's label and the
 * status broadcasts. Each test opens the activity, points the second playlist row at the server
 * and picks menu entries; Host or pumpUntil then runs the started intents. The server always sends
 * a 40000-byte body, and a path containing "slow" holds back the second half until the gate opens.
 * This keeps a download in the DOWNLOADING state for as long as a test needs. Other tests cover
 * merging and loading cache files written beforehand.
 */
package com.norbelix.WAMA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Each half is 20000 zero bytes, so every answer is 40000 bytes long, the length the
     * stored-file check expects.
     */
    private static final byte[] HALF = new byte[20000];

    private HttpServer server;
    /** A path with "slow" in it sends half its body, then waits for this gate. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<String> statuses = new ArrayList<>();
    private Host host;
    private Audio558736 activity;
    private AudioItem remote;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when URIs
        // are built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are answered as text/html and all others as audio/mpeg, which
            // is what lets htmlAnswerEndsInError provoke its error.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * HALF.length);
            OutputStream out = exchange.getResponseBody();
            out.write(HALF);
            // Flushing sends the first half before any wait, so the client sees progress while the
            // slow path is held.
            out.flush();
            try {
                // The wait is bounded at 10 s, and tearDown opens the gate, so a held handler
                // cannot block the server for ever.
                if (path.contains("slow")) gate.await(10, TimeUnit.SECONDS);
                out.write(HALF);
                out.close();
            } catch (Exception e) {
                // A write that fails after the client has gone, as when a download is cancelled,
                // just ends the exchange.
                exchange.close();
            }
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        // Opening the gate first lets any held handler finish before the server stops without
        // delay.
        gate.countDown();
        server.stop(0);
    }

    private void open(String path) {
        activity = Robolectric.buildActivity(Audio558736.class).setup().get();
        // Waits until the playlist has loaded and the adapter has rows, since row 1 is read next.
        host.waitFor(() -> activity.mRecyclerView.getAdapter() != null
                && activity.mRecyclerView.getAdapter().getItemCount() > 0);
        remote = ((PlaylistAdapter) activity.mRecyclerView.getAdapter()).playlist.getItem(1);
        // Only the item's URI is changed, to this test's server, so everything else about the row
        // stays as loaded.
        remote.uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        IntentFilter filter = new IntentFilter("com.norbelix.WAMA.AudioCache.broadcast.STATUS_CHANGE");
        // An intent filter must list every category an intent carries, so adding the default one
        // lets status broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the status names in arrival order; tests later check them with
                // contains.
                statuses.add(intent.getStringExtra("com.norbelix.WAMA.extra.STATUS"));
            }
        }, filter);
    }

    /** Picks an entry of the remote row's menu. */
    private void menu(int group) {
        // The item id is the row position, 1 for the remote row, as in PlaybackTest.row.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private AudioCacheMap map() {
        // Looked up statically by file name; Host clears that registry, so each test starts with a
        // fresh map.
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    private CacheItem.State state() {
        // Asks the cache service for the remote URI's item, and Host creates the service if it is
        // not running yet.
        return host.service(AudioCacheService.class).getItem(remote.uri).state;
    }

    /** Starts what was started and delivers broadcasts, without waiting for any intent service's thread. */
    private void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of about 10 ms each, roughly 10 s, before the final assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Host.idle();
            Intent intent = shadowOf(host.app).getNextStartedService();
            // Each pass hands over at most one started intent.
            if (intent != null) host.start(intent);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadStoresFileAndSavesEntry() throws Exception {
        open("/slow.mp3");
        menu(12);
        // The state changes at once, before any started intent has been run.
        assertEquals(CacheItem.State.QUEUED, state());
        // The slow path keeps the download in this state until the gate opens.
        pumpUntil(() -> state() == CacheItem.State.DOWNLOADING);
        gate.countDown();
        File saved = host.app.getFileStreamPath("audio_cache.dat");
        // The saved map file appears only once the download has ended, so its existence marks
        // completion.
        host.waitFor(() -> saved.exists());

        assertEquals(CacheItem.State.DOWNLOADED, state());
        // The stored file must hold the whole 40000-byte body.
        assertEquals(2 * HALF.length, new File(map().getPath(remote.uri)).length());
        // Reading the file back proves the map was written with the entry, not just kept in
        // memory.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
            AudioCacheMap stored = (AudioCacheMap) in.readObject();
            assertTrue(stored.isCached(remote.uri));
            assertEquals(map().getPath(remote.uri), stored.getPath(remote.uri));
        }
    }

    /** The download state that the remote row shows, "" when it shows none. */
    private String rowState() {
        TextView cache = (TextView) PlaybackTest.rowView(activity, 1).findViewById(R.id.item_cache);
        return cache.getVisibility() == View.VISIBLE ? cache.getText().toString() : "";
    }

    @Test
    public void theRowShowsTheDownloadUntilItIsDeleted() throws Exception {
        open("/slow.mp3");
        // No label is shown before any download.
        assertEquals("", rowState());

        menu(12);
        pumpUntil(() -> state() == CacheItem.State.DOWNLOADING);

        assertEquals("Downloading…", rowState());

        gate.countDown();
        host.waitFor(() -> map().isCached(remote.uri));

        assertEquals("Downloaded", rowState());

        menu(19);
        host.waitFor(() -> !map().isCached(remote.uri));

        assertEquals("", rowState());
    }

    @Test
    public void downloadAndPlayPlaysCachedFile() {
        open("/track.mp3");
        menu(11);
        AudioService audio = host.service(AudioService.class);
        // waitFor keeps running started intents until the audio service plays.
        host.waitFor(() -> audio.isPlaying());

        assertEquals(remote.uri, audio.getCurrentItem().uri);
        assertTrue(map().isCached(remote.uri));
        // The unthrottled path lets the download finish first, so playback comes from the cached
        // copy, not a stream.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelEndsSlowDownload() throws Exception {
        open("/slow.mp3");
        menu(12);
        pumpUntil(() -> state() == CacheItem.State.DOWNLOADING);
        menu(13);
        // Waits until the cancelling intent has been handed to its service before the gate opens,
        // so the downloader sees the cancel while it is still held.
        pumpUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
        gate.countDown();
        // The downloader is still reading the body when released, so its end shows up as a
        // CANCELLED broadcast.
        host.waitFor(() -> statuses.contains("CANCELLED"));

        assertFalse(state() == CacheItem.State.QUEUED || state() == CacheItem.State.DOWNLOADING);
        assertFalse(map().isCached(remote.uri));
        // No partial file may stay behind at the path the map would use.
        assertFalse(new File(map().getPath(remote.uri)).exists());
    }

    /** Puts a downloaded copy of the remote track in the cache and gives its path. */
    private String cachedCopy() throws Exception {
        // The path comes from the map, and its parent directory may not exist yet, hence mkdirs.
        String path = map().createPath(remote.uri);
        new File(path).getParentFile().mkdirs();
        // An empty file is enough; only its existence and the map's flags matter here.
        new FileOutputStream(path).close();
        map().setPath(remote.uri, path);
        map().setCached(remote.uri, true);
        return path;
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        open("/track.mp3");
        String path = cachedCopy();
        menu(19);
        host.waitFor(() -> !map().isCached(remote.uri));

        assertFalse(new File(path).exists());
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsGoneStillForgetsTheFile() throws Exception {
        open("/track.mp3");
        cachedCopy();
        menu(19);
        // The service is destroyed before the delete can finish, yet the map must still drop the
        // entry.
        host.service(AudioCacheService.class).onDestroy();

        host.waitFor(() -> !map().isCached(remote.uri));
    }

    /** True while the cache service shows its download notification. */
    private boolean inForeground() {
        ShadowService service = shadowOf(host.service(AudioCacheService.class));
        // A notification was posted and foreground mode has not been stopped since.
        return service.getLastForegroundNotification() != null && !service.isForegroundStopped();
    }

    @Test
    public void downloadOfACachedTrackRaisesNoNotification() throws Exception {
        open("/track.mp3");
        cachedCopy();
        menu(12);
        // run goes on until no intent is waiting and no intent service ends, so any notification
        // would already be in place.
        host.run();

        assertFalse(inForeground());
    }

    @Test
    public void aFailedDownloadBegunUnderAnotherCacheFileIsForgotten() {
        open("/page.html");
        AudioCacheService service = host.service(AudioCacheService.class);
        // The download is queued while another cache file is active, and the original file is
        // switched back before it runs.
        service.switchCacheFile("other.dat", false);
        menu(12);
        service.switchCacheFile("audio_cache.dat", false);
        // The html answer makes that download fail.
        host.run();

        assertFalse(inForeground());
        // Choosing the entry again queues anew, so the failed item was not left stuck in an active
        // state.
        menu(12);
        assertEquals(CacheItem.State.QUEUED, state());
    }

    @Test
    public void rewindStoresZero() {
        open("/track.mp3");
        // A stored position of 5000 ms, which the assertion below expects to be reset to 0.
        map().setPosition(remote.uri, 5000);
        // Checked right away, without running the host.
        menu(18);

        assertEquals(0, map().getPosition(remote.uri));
    }

    @Test
    public void htmlAnswerEndsInError() {
        open("/page.html");
        menu(12);
        // The html answer gives an ERROR broadcast and leaves the item NONE, with no file and no
        // cached flag.
        host.waitFor(() -> statuses.contains("ERROR"));

        assertEquals(CacheItem.State.NONE, state());
        assertFalse(map().isCached(remote.uri));
        assertFalse(new File(map().getPath(remote.uri)).exists());
    }

    /** Writes a cache file holding one stored position. */
    private File writeCacheFile(String name) throws Exception {
        // The map holds one position for a URI this server never serves, so only loading the file
        // can put it into the live map.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPosition("http://127.0.0.1/old.mp3", 1234);
        File file = host.app.getFileStreamPath(name);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(old);
        }
        return file;
    }

    @Test
    public void activityCacheFileIsMergedAndDeleted() throws Exception {
        File file = writeCacheFile("Audio558736_cache.dat");
        open("/track.mp3");
        // The activity-named file is removed once its contents are merged.
        host.waitFor(() -> !file.exists());

        assertEquals(1234, map().getPosition("http://127.0.0.1/old.mp3"));
    }

    @Test
    public void savedCacheIsLoadedOnConnect() throws Exception {
        writeCacheFile("audio_cache.dat");
        open("/track.mp3");
        // run lets the services start and read the saved file before the map is checked.
        host.run();

        assertEquals(1234, map().getPosition("http://127.0.0.1/old.mp3"));
    }
}
