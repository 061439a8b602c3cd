/*
 * Holds the cache state of each URI (download flag, state, progress, file name, playback position)
 * and maps it onto files in one fixed folder on external storage. Reads go through getItem, which
 * never adds an entry and falls back to CacheItem.empty() for an unknown or null URI. Every setter
 * goes through item(), which creates the entry on its first write. The backing ConcurrentHashMap
 * lets the services' worker threads and the main thread share one map.
 */
package com.norbelix.WAMA;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. AudioCacheSaver writes it whole and
 * AudioCacheLoader reads it back; the listeners are not written.
 */
public class AudioCacheMap implements Serializable {
    /**
     * One shared instance without a delete listener, so whatever is written through it is seen by
     * every holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * transient, so they are null after a read: a loaded map reports nothing until the listeners
     * are set again.
     */
    transient StatusListener statusListener;
    transient DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's entries replace this map's entries for the same URIs.
     */
    public void merge(AudioCacheMap other) {
        // For a URI present in both maps, this map then holds the other map's very CacheItem
        // object.
        items.putAll(other.items);
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        // Goes through getItem, so asking about an unknown URI adds no entry.
        return getItem(uri).downloaded;
    }

    public void setCached(String uri, boolean cached) {
        item(uri).downloaded = cached;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * READY leaves a downloaded item DOWNLOADED. The change is passed on to statusListener.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Example: a downloaded item set to READY stays DOWNLOADED. Any other status, or READY on
        // an item not yet downloaded, takes status.state.
        item.state = status == CacheItem.Status.READY && item.downloaded ? CacheItem.State.DOWNLOADED : status.state;
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * The full path of the item's file in the cache directory, or "" when it has none.
     */
    public String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Only the file's name is kept: the file is taken to be in the cache directory.
     */
    public void setPath(String uri, String path) {
        // For example "/sdcard/x/abc_track.mp3" stores "abc_track.mp3", and getPath later rebuilds
        // the path under getDirectory(). A file kept anywhere else would therefore be looked for
        // in the wrong folder.
        item(uri).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory that is the same for the same URI, for example
     * ".../1a2b3c4d_track.mp3" for "http://host/audio/track.mp3".
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // hashCode may be negative, and toHexString then prints its two's-complement form, so -1
        // gives "ffffffff". A URI without a path segment gets only the hex part.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    /**
     * The app's folder on external storage, which CacheSyncTask checks is mounted.
     */
    public String getDirectory() {
        // Built from the external storage root rather than from a Context, so every instance gives
        // the same folder and needs no Context.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.norbelix.WAMA/cache/audio").getPath();
    }

    /**
     * The stored playback position in milliseconds, 0 when there is none.
     */
    public int getPosition(String uri) {
        return getItem(uri).position;
    }

    public void setPosition(String uri, int ms) {
        item(uri).position = ms;
    }

    private CacheItem item(String uri) {
        // Creates and stores an empty entry on the first write, so a setter never works on a null
        // item.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public interface DeleteListener {
        void onFileDeleted(String filename, String path, boolean success);
    }
}
