/*
 * Tests the Track info entry of a playlist row's context menu, with a local HttpServer standing in
 * for remote streams. setUp starts the server on a free port, builds the activity and waits for
 * the playlist, so that items 0 to 2 exist. Each test points an item's uri at a path registered
 * through serve, opens Track info through openTrackInfo, waits with finish and checks the latest
 * dialog. hits counts every request the server answers, and a latch passed to serve holds a
 * response back so a test can cancel while the request is still open.
 */
package com.norbelix.WAMA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The tests expect these fields to be read as 12 and 9 current listeners, 30 peak, 128
     * bitrate, and everything after the sixth comma as the song, so the title keeps its own comma.
     */
    private static final String STATUS = "<html><head></head><body>12,1,30,100,9,128,Song, Part 2</body></html>";

    private HttpServer server;
    private Host host;
    /**
     * JUnit creates a new instance per test, so this count starts at 0 in each one.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private ActivityController<Audio558736> controller;
    private Audio558736 activity;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 asks for the default; serve adds
        // contexts later, after the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        host = new Host();
        controller = Robolectric.buildActivity(Audio558736.class).setup();
        activity = controller.get();
        // Tests index into the playlist directly, so it must be loaded before any of them runs.
        host.waitFor(() -> activity.mRecyclerView.getAdapter() != null
                && activity.mRecyclerView.getAdapter().getItemCount() > 0);
        playlist = ((PlaylistAdapter) activity.mRecyclerView.getAdapter()).playlist;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves path with the given body and headers (name, value pairs), after gate opens. */
    private String serve(String path, final String body, final CountDownLatch gate, final String... headers) {
        // The handler blocks until the gate opens or 10 seconds pass, then sends the headers in
        // pairs and the body; an odd number of header strings throws when the last name has no
        // value.
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                hits.incrementAndGet();
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                for (int i = 0; i < headers.length; i += 2) {
                    exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
                }
                byte[] bytes = body.getBytes("UTF-8");
                // The length sent is the byte count of the UTF-8 body, not the character count.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        // Only the base URL is returned; callers append their own path, and for a live stream the
        // tests give base plus /live yet expect the app to request /7.html on that server.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Picks the row menu's Track info and returns the task it started (null when none). */
    private PendingTask openTrackInfo(int position) {
        // The menu item's id carries the row position, and group 6 is what the activity is
        // expected to treat as Track info.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        // Null means the activity answered without a background task, as with a remembered failed
        // 7.html or a missing asset.
        return activity.mPendingTask;
    }

    private void finish(PendingTask task) {
        // After the task reports FINISHED, idling runs anything it posted back to the main thread,
        // such as showing the dialog, before the test looks.
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        Host.idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as an empty string, so hidden and empty compare the same.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void liveStreamShowsListenersBitrateAndSongFrom7Html() {
        AudioItem live = playlist.getItem(2);
        live.uri = serve("/7.html", STATUS, new CountDownLatch(0)) + "/live";

        finish(openTrackInfo(2));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text).endsWith("Song, Part 2"));
        String shoutcast = text(dialog, R.id.shoutcast_text);
        // The format arguments 12 and 9 are the two values the STATUS body is expected to yield
        // for current listeners.
        assertTrue(shoutcast.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(shoutcast.contains(activity.getString(R.string.metadata_peak_listeners, 30)));
        assertTrue(shoutcast.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(shoutcast.startsWith(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void failed7HtmlIsNotFetchedAgain() {
        AudioItem live = playlist.getItem(2);
        live.uri = serve("/7.html", "<html><body>Server down</body></html>", new CountDownLatch(0)) + "/live";

        finish(openTrackInfo(2));
        // A 7.html body without the expected fields records the stream's uri as bad.
        assertEquals(live.uri, activity.mLastBad7Html);
        ShadowDialog.getLatestDialog().dismiss();

        // With the uri remembered as bad, no task starts and the dialog is built directly, which
        // is why hits stays at 1.
        assertNull(openTrackInfo(2));
        Host.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(live.title, text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void assetTrackShowsTitleAndDescription() {
        AudioItem asset = playlist.getItem(0);

        finish(openTrackInfo(0));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(asset.title, text(dialog, R.id.title_text));
        assertEquals(asset.description, text(dialog, R.id.description_text));
    }

    @Test
    public void rotatingWhileAnAssetsInfoLoadsShowsItOnTheNewScreen() {
        AudioItem asset = playlist.getItem(0);
        // The task starts on the first activity; the test then expects the recreated activity to
        // expose that same task in mPendingTask.
        openTrackInfo(0);

        // Android gives the new screen its progress dialog back (Robolectric saves no managed dialog) before the
        // playlist has loaded again.
        activity = controller.recreate().get();
        activity.showDialog(Audio558736.DIALOG_GETTING_TRACK_INFO);
        finish(activity.mPendingTask);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(asset.title, text(dialog, R.id.title_text));
    }

    @Test
    public void missingAssetRemovesProgressAndToasts() {
        AudioItem asset = playlist.getItem(0);
        // Pointing the asset at a file that does not exist must fail before any task starts.
        asset.uri = "missing.wav";

        assertNull(openTrackInfo(0));
        Host.idle();

        // Under Robolectric removeDialog only forgets the dialog.
        assertNull(shadowOf(activity).getDialogById(Audio558736.DIALOG_GETTING_TRACK_INFO));
        assertEquals(activity.getString(R.string.unable_to_open_track, asset.title),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileShowsItsStreamHeaders() {
        // Besides its small body, the server sends icy-name and icy-br headers, which the test
        // expects as the title suffix and a bitrate of 96.
        playlist.getItem(1).uri = serve("/x.mp3", "abc", new CountDownLatch(0),
                "icy-name", "Test FM", "icy-br", "96") + "/x.mp3";

        finish(openTrackInfo(1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.title_text).endsWith("Test FM"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 96)));
    }

    @Test
    public void cancellingProgressStopsTheTask() {
        // The closed gate keeps the request open while the progress dialog is cancelled; opening
        // it afterwards lets the server thread finish and the task reach FINISHED.
        CountDownLatch gate = new CountDownLatch(1);
        playlist.getItem(2).uri = serve("/7.html", STATUS, gate) + "/live";

        PendingTask task = openTrackInfo(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.idle();
        gate.countDown();
        finish(task);

        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertFalse(activity.mShowingTrackInfo);
        // A cancelled fetch must not mark the stream's 7.html as bad.
        assertNull(activity.mLastBad7Html);
    }
}
