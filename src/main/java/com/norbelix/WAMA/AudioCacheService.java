/*
 * Keeps an in-memory map of cached audio items for one current cache file and starts helper
 * services to load, save, download and update it. Every change is reported through local
 * broadcasts. Maps are kept in a static table keyed by cache filename, so the saver and loader
 * services can reach a map by name; switchCacheFile and the loader receiver replace the current
 * map. Running downloads are counted in activeDownloads and tracked by URI in pendingDownloads.
 * While any download runs the service stays in the foreground with a progress notification; when
 * the count reaches zero it saves if there was activity after the last save, then leaves the
 * foreground.
 */
package com.norbelix.WAMA;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static, so every component in the process shares it and can reach a map by cache filename.
     * It stays null until the first putCacheMap call with a non-empty key. ConcurrentHashMap
     * rejects null keys and values, and putCacheMap filters both before touching it.
     */
    private static Map<String, AudioCacheMap> mapsByFilename;

    LocalBroadcastManager broadcastManager;
    /**
     * Key of the map held in cacheMap. An empty string means no file has been chosen; SAVE_CACHE
     * and LOAD_CACHE fall back to it only when it is non-empty.
     */
    String currentFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose downloads this service still expects to hear about. Created on first add and set
     * back to null once emptied, so isPending treats null and empty alike. Being a set, a URI
     * added both at queue time and on DOWNLOADING is held only once.
     */
    private Set<String> pendingDownloads;

    /**
     * Raised once per download that downloadFile queues. Lowered on each finished pending
     * download and never left below zero.
     */
    private int activeDownloads;

    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes the
     * text and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Filename of a load waiting for the running save. Each of the three saver outcomes starts it,
     * and startLoader clears it when it starts that same name directly.
     */
    private String queuedFilename = "";
    /**
     * Name of the load and of the save in flight, or empty when none. startLoader and startSaver
     * refuse a second start for the same name until the matching receiver clears the field.
     */
    private String loadingFilename, savingFilename;
    /**
     * isSaveNeeded compares lastActivityTime with lastSaveTime, and lastSaveTime takes
     * saveStartTime when a save succeeds. Example: a change at 1000, a save starting at 1200,
     * another change at 1300, then the save finishes. lastSaveTime becomes 1200, and because 1300
     * > 1200 the next check still saves.
     */
    private long lastActivityTime, lastSaveTime, saveStartTime;

    /**
     * A null or empty key is ignored. A null map removes the entry. The table is created on the
     * first valid call, even when that call is a removal.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (mapsByFilename == null) {
                mapsByFilename = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                mapsByFilename.put(key, map);
            } else {
                mapsByFilename.remove(key);
            }
        }
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, so receivers cannot tell which
     * file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbelix.WAMA.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves whatever map is current under the given name. startSaver ignores an empty name and a
     * name already being saved.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Set as the delete listener on each map this service makes current. It turns the map's delete
     * outcome into a DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change is counted as activity, so the next saveIfNeeded writes it. The change is
     * broadcast with the status enum name and the URI, then forwarded to statusListener when one
     * is set. Installed on each map that becomes current.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.norbelix.WAMA.extra.STATUS", status.name());
            intent.putExtra("com.norbelix.WAMA.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    private StatusListener statusListener;
    /**
     * Instance initializers run in declaration order, so deleteListener is already assigned here.
     * itemListener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Does nothing once onDestroy has cleared cacheMap. Unlike status changes, progress does not
     * count as activity.
     */
    public void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public void setItemPersisted(String fromUri, boolean persisted) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, persisted);
        }
    }

    /**
     * A URI the current map does not hold is left out of it.
     */
    public void setState(String fromUri, CacheItem.State state) {
        // Unlike setPlaybackPosition, this does not count as activity, so a state change alone
        // does not make saveIfNeeded write.
        getItem(fromUri).state = state;
    }

    /**
     * Counts as activity, so the next saveIfNeeded keeps the position.
     */
    public void setPlaybackPosition(String fromUri, int ms) {
        if (cacheMap != null) {
            cacheMap.setPosition(fromUri, ms);
            lastActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * Resolves the name against the directory of AudioCacheMap.EMPTY rather than the current map,
     * so the result does not depend on which cache file is current.
     */
    public String getFilePath(String fileName) {
        return new File(AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
    }

    /**
     * Reads the per-filename flag that markNotFound writes. An empty name yields false. Nothing in
     * this class clears the flag.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbelix.WAMA.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for load and save cancellations; the FILENAME extra names the cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbelix.WAMA.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the source URI and the local path, so listeners can play the file without
     * querying the map.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbelix.WAMA.extra.FROM_URI", fromUri);
        intent.putExtra("com.norbelix.WAMA.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbelix.WAMA.extra.FROM_URI", fromUri);
        intent.putExtra("com.norbelix.WAMA.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the no-argument form, this names the file and carries a readable message.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbelix.WAMA.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.norbelix.WAMA.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Queues with no overwrite, no autoplay and no autoplay intent, and returns downloadFile's
     * result.
     */
    public boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Writes the current file only when there has been activity since the start of the last
     * successful save.
     */
    private void saveIfNeeded() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * apply() writes the flag asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the key before starting the saver, so the saver can fetch it with
     * getCacheMap using the FILENAME extra. Skips an empty key, a null map, and a key already
     * being saved.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, map);
            intent.putExtra("com.norbelix.WAMA.extra.FILENAME", key);
            // Set before the start so the saver receiver accepts outcomes only for this name.
            savingFilename = key;
            // Later copied into lastSaveTime when the save succeeds, so changes made during the
            // save stay newer than it.
            saveStartTime = System.currentTimeMillis();
            // A foreground-service start; from Android O the started service must call
            // startForeground soon after.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips a null or empty name and a name already loading. The loader's outcome arrives at
     * AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norbelix.WAMA.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A direct start satisfies the queued request, so the saver receiver will not start it
            // again.
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * When no map is registered under the name, a fresh one is made current, registered, and a
     * load is started to fill it. Otherwise the registered map gets this service's listeners and
     * becomes current. With forceLoad it first absorbs the entries of the map that was current, so
     * entries built while the load ran are kept.
     */
    final void switchCacheFile(String filename, boolean forceLoad) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = itemListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = itemListener;
            // The identity check avoids merging a map into itself when the registered map is
            // already current.
            if (forceLoad && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, after cacheMap has been chosen.
        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty key, and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && mapsByFilename != null) {
            return mapsByFilename.get(key);
        }
        return null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast helper runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id matches the one
        // getNotificationBuilder uses, so download notifications land in this low-importance,
        // silent channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map; it is replaced here only when it is null or
        // the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = itemListener;
        // Each receiver is registered once, guarded by its null check, and onDestroy unregisters
        // it and nulls it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbelix.WAMA.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norbelix.WAMA.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norbelix.WAMA.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norbelix.WAMA.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norbelix.WAMA.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbelix.WAMA.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norbelix.WAMA.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norbelix.WAMA.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The saver receiver starts with no save in flight.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbelix.WAMA.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norbelix.WAMA.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norbelix.WAMA.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norbelix.WAMA.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // The loader receiver starts with no load in flight.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norbelix.WAMA.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norbelix.WAMA.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norbelix.WAMA.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so helper outcomes arriving during teardown no longer
        // touch this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is dropped, because startSaver needs the map. startSaver also
        // registers the map in the static table, so the saver service can still read it after this
        // service is gone.
        saveIfNeeded();
        // The listeners are detached so that later changes made through the static table no longer
        // reach this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the action. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.norbelix.WAMA.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.norbelix.WAMA.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file when one is set.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when there has been activity since the
            // last save; without it, the save runs unconditionally.
            if (!intent.getBooleanExtra("com.norbelix.WAMA.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.norbelix.WAMA.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.norbelix.WAMA.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.norbelix.WAMA.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.norbelix.WAMA.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.norbelix.WAMA.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is handed through unchanged, so it comes back in the
            // downloader's DOWNLOADED broadcast.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norbelix.WAMA.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.norbelix.WAMA.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Strictly greater: activity stamped in the same millisecond as the save start counts as
     * already saved.
     */
    private boolean isSaveNeeded() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Returns the shared download notification builder, creating it on first use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called both when downloadFile queues a URI and when the downloader reports DOWNLOADING.
     * Adding the same URI twice leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Safe to call before any download has been queued, and with a null URI.
     */
    boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Handles saver outcomes only for the name in savingFilename. All three outcomes clear the
     * in-flight save and start any queued load. Only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbelix.WAMA.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran are newer than it and stay unsaved.
                    lastSaveTime = saveStartTime;
                    // Broadcast before savingFilename is cleared, so the name is still marked as
                    // saving while listeners react.
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // start the load operation for the next pending file
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.norbelix.WAMA.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // start the load operation for the next pending file
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.norbelix.WAMA.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // start the load operation for the next pending file
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbelix.WAMA.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED with MERGE_AND_DELETE folds another file's map into the current one. Without that
     * flag, only a load of the current file is applied. In merge mode, FILE_NOT_FOUND only records
     * the flag and ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.norbelix.WAMA.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
                // A result with no filename cannot be matched to any request and is dropped.
                if (filename == null || filename.length() <= 0) return;
                if (intent.getBooleanExtra("com.norbelix.WAMA.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    if (filename.length() > 0) {
                        // Merging applies only to a file other than the current one. The loaded
                        // map absorbs the current entries and takes its place, but currentFilename
                        // is unchanged.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = itemListener;
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                // Registered under the current name, so later saves of the current
                                // file write the merged entries.
                                putCacheMap(currentFilename, cacheMap);
                                // If the file at getFileStreamPath(filename) exists, it is passed
                                // to a DownloadTask, whose outcome is not used here.
                                File file = getFileStreamPath(filename);
                                String mergedPath = file.getAbsolutePath();
                                if (file.exists()) new DownloadTask(new DownloadTask.DownloadCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // nothing to do here
                                    }
                                }).execute(mergedPath);
                                // Records the merged name with markNotFound and removes it from
                                // the table, so getCacheMap no longer returns a map for that name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && mapsByFilename != null)
                                    mapsByFilename.remove(filename);
                                merged = true;
                            }
                        }
                    }
                    // Counted as activity only when a merge happened, so the next saveIfNeeded
                    // persists the merged entries.
                    if (merged) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // switchCacheFile with forceLoad keeps the entries made while loading. A load
                    // finished for some other file only frees loadingFilename.
                    if (filename.equals(currentFilename)) {
                        switchCacheFile(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.norbelix.WAMA.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
                // Cancellations for names not currently loading are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.norbelix.WAMA.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
                // In merge mode a missing file is recorded for isNotFound, with no broadcast and
                // no change to loadingFilename.
                if (intent.getBooleanExtra("com.norbelix.WAMA.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.norbelix.WAMA.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norbelix.WAMA.extra.FILENAME");
                // Errors from merge loads are ignored; errors from ordinary loads are reported
                // only when they match the load in flight.
                if (!intent.getBooleanExtra("com.norbelix.WAMA.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * finished under a cache file that is no longer current. KEY is the URI and PATH the local
     * file. SAVED fires any autoplay intent first and broadcasts DOWNLOADED either way. Every
     * outcome for a pending URI releases it and lowers the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbelix.WAMA.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.norbelix.WAMA.extra.PATH");
                    if (intent.getBooleanExtra("com.norbelix.WAMA.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.norbelix.WAMA.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent throws; the download still counts as
                                // finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException canceled) {
                                // can't play
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Paired with the increment in downloadFile. The clamp below keeps the
                        // count at zero even if more completions arrive than were counted.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save happens before leaving the foreground, while no download is
                            // running.
                            saveIfNeeded();
                            // true also removes the progress notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.norbelix.WAMA.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.norbelix.WAMA.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * forCurrentFile is true when the download was started under the cache file that is still
     * current. Otherwise only URIs present in the current map are handled, but a pending download
     * that is cancelled or fails is always let go.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.norbelix.WAMA.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME holds the value of currentFilename when downloadFile queued the
            // URI. It matches only if the current file has not changed since then.
            boolean forCurrentFile = filename != null && filename.equals(currentFilename);
            if ("com.norbelix.WAMA.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The check requires a non-null cacheMap; this receiver is unregistered in
                    // onDestroy before cacheMap is cleared.
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.norbelix.WAMA.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI pending here as well, so a download started elsewhere for
                        // a URI the map holds is also tracked.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.norbelix.WAMA.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.norbelix.WAMA.extra.TO_PATH");
                        // The item is marked cached, then its status is set to DOWNLOADED, which
                        // reaches itemListener.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.norbelix.WAMA.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.norbelix.WAMA.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException canceled) {
                                    // can't play
                                }
                            }
                        }
                        // Computed before the removal below, because afterwards isPending would
                        // return false for this URI.
                        boolean removeFromPendingDownloads = forCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (removeFromPendingDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download queued under another cache file, AudioCacheUpdater records
                    // the result in that file. Its outcome comes back to
                    // AudioCacheUpdaterReceiver. This happens even when the current map also holds
                    // the URI.
                    if (!forCurrentFile) {
                        // not the "current" file for this service
                        String toPath = intent.getStringExtra("com.norbelix.WAMA.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.norbelix.WAMA.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // All the downloader's extras are copied first, so these three extras
                            // override any values already carried under the same names.
                            updaterIntent.putExtra("com.norbelix.WAMA.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.norbelix.WAMA.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.norbelix.WAMA.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.norbelix.WAMA.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        // Both extras default to 0 when missing.
                        long progress = intent.getLongExtra("com.norbelix.WAMA.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.norbelix.WAMA.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.norbelix.WAMA.extra.TO_PATH");
                        // The text is the part after the last '/' or, if there is none, after the
                        // last '\\'. For example, "/x/cache/a.mp3" gives "a.mp3". A path with
                        // neither separator is shown whole, and a missing path shows an empty
                        // text.
                        int p = path != null ? path.lastIndexOf('/') : -1;
                        if (p < 0) p = path != null ? path.lastIndexOf('\\') : -1;
                        String fileName = path != null ? path : "";
                        if (p >= 0) fileName = path.substring(p + 1);
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so it updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.norbelix.WAMA.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The item's status is changed only for URIs this service handles. The pending
                    // entry is released whenever forCurrentFile is true or the URI is pending,
                    // even if the map does not hold it.
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    boolean removeFromPendingDownloads = forCurrentFile || isPending(fromUri);
                    if (removeFromPendingDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.norbelix.WAMA.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty message from the downloader is passed on; otherwise the
                        // generic error is sent.
                        String error = intent.getStringExtra("com.norbelix.WAMA.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastError(error);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean removeFromPendingDownloads = forCurrentFile || isPending(fromUri);
                    if (removeFromPendingDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbelix.WAMA.extra.FROM_URI", fromUri);
        intent.putExtra("com.norbelix.WAMA.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The text goes in the FILE extra, and no ERROR_MESSAGE extra is added.
     */
    private void broadcastError(String error) {
        Intent intent = new Intent();
        intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbelix.WAMA.extra.FILE", error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False once onDestroy has cleared cacheMap.
     */
    public boolean isCached(String fromUri) {
        return (cacheMap != null) && cacheMap.isCached(fromUri);
    }

    public String getCachePath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * With no map, callers get the object that CacheItem.empty() returns rather than null.
     */
    public CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return cacheMap != null && cacheMap.contains(fromUri);
    }

    /**
     * Returns true when CacheFlags is enabled and the URI is cached. When the file exists its
     * removal runs asynchronously and the outcome is broadcast. When the path is empty or the file
     * is missing, only the map is updated and nothing is broadcast. Returns false for no map, an
     * empty name, caching disabled, or an uncached URI.
     */
    public boolean deleteCachedFile(final String filename) {
        if (cacheMap != null) {
            if (filename != null && filename.length() > 0) {
                if (CacheFlags.isEnabled()) {
                    if (cacheMap.isCached(filename)) {
                        final String cachePath = cacheMap.getPath(filename);
                        // The callback may run after onDestroy has cleared cacheMap.
                        final AudioCacheMap map = cacheMap;
                        if (cachePath != null && cachePath.length() > 0) {
                            if (new File(cachePath).exists()) {
                                new DownloadTask(new DownloadTask.DownloadCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // On success the item is reset to uncached and READY in
                                        // the captured map, then DELETED is broadcast with the
                                        // path.
                                        if (success) {
                                            map.setCached(filename, false);
                                            map.setStatus(filename, CacheItem.Status.READY);
                                            broadcastDeleted(filename, cachePath);
                                        } else {
                                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, cachePath));
                                        }
                                    }
                                }).execute(cachePath);
                                return true;
                            } else {
                                cacheMap.setCached(filename, false);
                                cacheMap.setStatus(filename, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. Returns false with no map, an empty URI, or CacheFlags disabled. Queuing starts the
     * foreground notification, registers the URI as pending, and starts FileDownloader; the
     * downloader's broadcasts then go to FileDownloaderReceiver.
     */
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(fromUri)) return true;

        if ((cacheMap != null) && (fromUri != null && fromUri.length() > 0)) {
            // A cached item whose file no longer exists falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.norbelix.WAMA.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.norbelix.WAMA.extra.FROM_URI", fromUri);
                    intent.putExtra("com.norbelix.WAMA.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (CacheFlags.isEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Incremented before startForeground. The matching decrements happen in the
                // receivers when a pending download ends.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                // Creates the cache directory if it is missing, before a path inside it is
                // assigned.
                cacheDir.mkdirs();
                // The path is stored on the item and then read back for TO_PATH, so the downloader
                // writes exactly where the map expects the file.
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.norbelix.WAMA.extra.FROM_URI", fromUri);
                intent.putExtra("com.norbelix.WAMA.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.norbelix.WAMA.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.norbelix.WAMA.extra.AUTOPLAY", autoplay);
                // Records which cache file was current at queue time. The receivers compare it
                // with currentFilename to decide whether the result applies to the current map.
                intent.putExtra("com.norbelix.WAMA.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.norbelix.WAMA.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.norbelix.WAMA.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.norbelix.WAMA.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.norbelix.WAMA.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                // Added after the start, so repeat calls for this URI return early through
                // isPending.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }
}
