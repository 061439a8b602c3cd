/*
 * Saves a registered cache map by Java serialization on IntentService's worker thread and answers
 * SAVED, CANCELLED or ERROR by local broadcast. onStartCommand puts the service in the foreground
 * before the base class queues the intent, and IntentService stops itself once its queue is empty.
 * write and send are shared with AudioCacheUpdater, which replaces only onHandleIntent.
 */
package com.norbelix.WAMA;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. It answers
 * CANCELLED when no map is registered there. Every answer carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from every R.id, so AudioCacheService's download notification is left alone.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * It is started with startForegroundService, so it goes to the foreground on every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the notification channel "audio_cache", which must exist on Android 8 and later.
        // The call has to come soon after startForegroundService or the system ends the app.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // The base class queues the intent for onHandleIntent, and its return value decides what
        // happens to the intent if the process is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
        // Takes the map that AudioCacheService holds under this name; nothing is read from the
        // file here.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.norbelix.WAMA.AudioCacheSaver.broadcast.SAVED";
        try {
            if (map != null) {
                write(this, filename, map);
            } else {
                action = "com.norbelix.WAMA.AudioCacheSaver.broadcast.CANCELLED";
            }
        } catch (IOException e) {
            action = "com.norbelix.WAMA.AudioCacheSaver.broadcast.ERROR";
        }
        send(action, intent);
    }

    /**
     * final, so subclasses answer in the same way. putExtras carries the request's extras,
     * FILENAME among them, so a receiver can tell which save has finished.
     */
    final void send(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file, and the stream is closed even when writeObject
        // throws. A NotSerializableException is an IOException, so it answers ERROR.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }
}
