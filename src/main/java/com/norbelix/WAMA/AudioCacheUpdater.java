/*
 * Reuses AudioCacheSaver's foreground start, write and send, but loads the map itself and changes
 * one entry before writing it back.
 */
package com.norbelix.WAMA;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME and saves that file, for a download that ended while another cache file
 * was current. The map is the one registered under that name, else the one in the file; with
 * neither it answers CANCELLED. Like AudioCacheSaver it goes to the foreground on every start.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norbelix.WAMA.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norbelix.WAMA.extra.KEY");
        String action = "com.norbelix.WAMA.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Falls back to the saved file. A missing file throws FileNotFoundException and
            // answers CANCELLED, while an unreadable one answers ERROR.
            if (map == null) map = AudioCacheLoader.read(this, filename);
            map.setPath(key, intent.getStringExtra("com.norbelix.WAMA.extra.PATH"));
            map.setCached(key, true);
            // A map read from the file has no listeners, so this status change reaches nobody; a
            // registered map's statusListener hears DOWNLOADED.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the map came from the registry, so the change lasts
            // without waiting for another save.
            write(this, filename, map);
        } catch (FileNotFoundException e) {
            action = "com.norbelix.WAMA.AudioCacheUpdater.broadcast.CANCELLED";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = "com.norbelix.WAMA.AudioCacheUpdater.broadcast.ERROR";
        }
        send(action, intent);
    }
}
