/*
 * Tests setting a playlist track as the ringtone, notification sound or alarm sound through the
 * row context menu. setUp mounts external storage, opens the screen, grants write-settings and
 * storage access, and records each RINGTONE_SET or ERROR broadcast. choose() plays a context-menu
 * selection in which the group picks the kind of sound and the item id picks the row, then runs
 * the host until the work ends. assertDefault follows the chosen system setting to its media entry
 * and the copied file. serve() starts a local HTTP server on a free port so that a remote row
 * returns known bytes or a chosen status.
 */
package com.norbelix.WAMA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio558736 activity;
    private Playlist playlist;
    private HttpServer server;
    /**
     * Every broadcast in arrival order. assertDefault reads the last one and the failure test
     * reads the first.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Set before the screen opens, so that external storage reports mounted when the copy
        // runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio558736.class).setup().get();
        host.waitFor(() -> activity.mRecyclerView.getAdapter() != null
                && activity.mRecyclerView.getAdapter().getItemCount() > 0);
        // Both grants come before any test step, so most tests reach the copy without a dialog.
        // permissionsAreAskedInTurn revokes them itself.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        playlist = ((PlaylistAdapter) activity.mRecyclerView.getAdapter()).playlist;
        IntentFilter filter = new IntentFilter("com.norbelix.WAMA.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.norbelix.WAMA.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the activity's LocalBroadcastManager, which delivers to every receiver in
        // the app.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Only tests that called serve() have a server. A delay of 0 stops it at once.
            server.stop(0);
        }
    }

    /**
     * The group picks the sound, as the tests pair them: 1 for the ringtone, 2 for the
     * notification sound and 3 for the alarm. The item id is the row index, so choose(3, 2) asks
     * for row 2, the live stream, as the alarm.
     */
    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package. MODE_ALLOWED grants it
        // and MODE_ERRORED refuses it.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /** Checks that the setting names a media entry of that kind whose file holds the bytes. */
    private void assertDefault(String setting, String column, String directory, byte[] bytes) throws Exception {
        // The last broadcast must be the success one, so an error after a success still fails the
        // test.
        assertEquals("com.norbelix.WAMA.SetRingtoneService.RINGTONE_SET", results.get(results.size() - 1).getAction());
        // The system setting holds the content URI of the media entry as a string.
        Uri uri = Uri.parse(Settings.System.getString(activity.getContentResolver(), setting));
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Column 1 is the flag for the chosen kind, such as IS_RINGTONE, and it must be 1.
            assertEquals(1, cursor.getInt(1));
            File file = new File(cursor.getString(0));
            // The public directory of a type; Robolectric's getExternalStoragePublicDirectory points elsewhere.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        }
    }

    private byte[] sample() throws Exception {
        try (InputStream in = activity.getAssets().open("sample.wav")) {
            // Sizes the buffer from available(). The assert requires that a single read fills it,
            // so a short read fails the test instead of returning part of the sample.
            byte[] buffer = new byte[in.available()];
            assertEquals(buffer.length, in.read(buffer));
            return buffer;
        }
    }

    private String serve(int status, byte[] body) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The JDK server treats a length of 0 as chunked transfer rather than as a fixed empty
            // length. The body written is still empty.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The "/" context answers any path, so the file name only gives the URL an audio
        // extension.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
    }

    @Test
    public void assetTrackBecomesEachDefaultSound() throws Exception {
        byte[] sample = sample();
        // Row 0 is the asset track, and its exact bytes must appear in the public directory for
        // each kind of sound.
        choose(1, 0);
        assertDefault(Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, sample);
        choose(2, 0);
        assertDefault(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, sample);
        choose(3, 0);
        assertDefault(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM,
                Environment.DIRECTORY_ALARMS, sample);
    }

    /** Write-settings comes first, then the storage permission, and only then the copy. */
    @Test
    public void permissionsAreAskedInTurn() throws Exception {
        // Revokes both grants so that the test can watch each one being asked for.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No service is started while the first dialog is showing.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The mode is granted again before the result arrives, so the flow goes on to the storage
        // permission request, and still no service starts.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        // Answers the latest permission request with its own request code and a grant, which lets
        // the copy start.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertDefault(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, sample());
    }

    @Test
    public void liveStreamIsRefused() {
        choose(3, 2);
        // The live stream is refused with a toast that names the chosen sound, and nothing is
        // broadcast or added to the media store.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        assertMediaStoreEmpty();
    }

    @Test
    public void remoteFileIsFetched() throws Exception {
        byte[] body = "remote tone".getBytes("UTF-8");
        // Points row 1 at the local server before choosing it.
        playlist.items.get(1).uri = serve(200, body);
        choose(2, 1);
        assertDefault(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, body);
    }

    @Test
    public void downloadedFileIsCopiedWithoutFetching() throws Exception {
        // The server answers 500, so a success can only come from the cached file.
        String uri = serve(500, new byte[0]);
        playlist.items.get(1).uri = uri;
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cache path comes from the map for this URI. The file is written there and then
        // recorded as that URI's path and marked cached.
        File cached = new File(map.createPath(uri));
        cached.getParentFile().mkdirs();
        byte[] body = "cached tone".getBytes("UTF-8");
        try (OutputStream out = new FileOutputStream(cached)) {
            out.write(body);
        }
        map.setPath(uri, cached.getAbsolutePath());
        map.setCached(uri, true);
        choose(3, 1);
        assertDefault(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, body);
    }

    @Test
    public void failedFetchReportsError() throws Exception {
        playlist.items.get(1).uri = serve(404, new byte[0]);
        choose(3, 1);
        assertEquals("com.norbelix.WAMA.SetRingtoneService.ERROR", results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra("com.norbelix.WAMA.extra.ERROR_MESSAGE").length() > 0);
        // A failed fetch leaves the alarm setting unset.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));
        assertMediaStoreEmpty();
    }

    private void assertMediaStoreEmpty() {
        // Queries every external audio entry with no projection and expects none.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
