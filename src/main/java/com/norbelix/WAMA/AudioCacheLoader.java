/*
 * Handles load requests one after another on IntentService's single worker thread. Callers learn
 * the outcome only from the local broadcast, which they match by action and the default category.
 */
package com.norbelix.WAMA;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the map kept in the app's private file FILENAME and registers it under that name before
 * it answers LOADED. Every answer carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
        String action = "com.norbelix.WAMA.AudioCacheLoader.broadcast.LOADED";
        try {
            // The map is registered only when the read succeeds; after any failure the registry is
            // left as it was.
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // A file that does not exist yet answers FILE_NOT_FOUND. That keeps it apart from
            // ERROR, which is for a file that cannot be read or that holds something other than an
            // AudioCacheMap.
            action = "com.norbelix.WAMA.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = "com.norbelix.WAMA.AudioCacheLoader.broadcast.ERROR";
        }
        // putExtras copies the request's extras, so a receiver can match the answer to its
        // FILENAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /**
     * The file holds the map as one serialized object.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            // The cast throws ClassCastException when the file holds another type, and
            // onHandleIntent reports that as ERROR. try-with-resources closes the stream on every
            // path.
            return (AudioCacheMap) in.readObject();
        }
    }
}
