/*
 * Handles one request per intent on the IntentService worker: it opens the track's bytes, inserts
 * a media store row flagged for the chosen kind of sound, streams the bytes into that row's file
 * and makes the row the system default for that kind. Any exception at any step replaces the
 * success broadcast with ERROR carrying the exception's text; either way exactly one broadcast
 * goes out, with the default category.
 */
package com.norbelix.WAMA;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public ringtones, notifications or alarms directory, registers the copy
 * with the media store as that kind of sound and makes it the default one. The outcome is sent as
 * a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.norbelix.WAMA.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.norbelix.WAMA.SetRingtoneService.AUDIO_FOLDER");
        // A missing type counts as a ringtone; a type other than alarm, notification or ringtone
        // goes to the ringtones directory with all three sound flags false.
        int type = intent.getIntExtra("com.norbelix.WAMA.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent("com.norbelix.WAMA.SetRingtoneService.RINGTONE_SET");

        // try-with-resources closes the source stream whether the copy succeeds or fails.
        try (InputStream in = open(item, folder)) {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy is named after the last segment of the track's uri: ".../bells/ding.mp3"
            // gives "ding.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // For each known type exactly one of the three sound flags is true, and the copy is
            // never marked as music.
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // From Android 10 the media store picks the file's path itself.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Android 10 the caller sets the absolute path in DATA and must create the
                // public directory itself.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }

            // insert returns the new row's content uri, which both the copy and the default
            // setting use.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }

            // The default is set last, so a failed copy never becomes the default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = new Intent("com.norbelix.WAMA.SetRingtoneService.ERROR");
            // e.toString() gives the exception's class name with its message, so an exception
            // without a message still reports something.
            result.putExtra("com.norbelix.WAMA.extra.ERROR_MESSAGE", e.toString());
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Assets are opened relative to the folder, then a downloaded copy is preferred to the network.
     */
    private InputStream open(AudioItem item, String folder) throws Exception {
        if (item.isAsset()) {
            // An asset uri is relative to the folder: folder "sounds" and uri "ding.mp3" open
            // "sounds/ding.mp3"; a null or empty folder opens the uri as it is.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }

        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");

        if (map != null && map.isCached(item.uri)) {
            // A cached copy is read from the cache map's local path instead of the network.
            return new FileInputStream(map.getPath(item.uri));
        }

        // Otherwise the uri is opened as a URL and read over the network.
        return new URL(item.uri).openStream();
    }
}
