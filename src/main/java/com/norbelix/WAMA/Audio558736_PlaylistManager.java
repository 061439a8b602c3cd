/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Load reads a
 * serialized playlist from private app storage and checks its age. Expand rebuilds the current
 * playlist from four string-array resources and can then save it. Save writes the current playlist
 * to a private file. Load and expand results go into a static currentPlaylist shared by later
 * intents, and each step records a PlaylistStatus in a volatile field and in shared preferences,
 * where readStatus and the isLoading, isSaving and isExpanding helpers read it. Cancel requests
 * are handled in onStartCommand on the main thread, which flags the serializer and expander the
 * worker checks.
 */
package com.norbelix.WAMA;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio558736_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this string, so ACTION_LOAD is the prefix
     * followed by ".action.LOAD".
     */
    private static final String ACTION_PREFIX = "com.norbelix.WAMA.Audio558736.PlaylistManager";

    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.norbelix.WAMA.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norbelix.WAMA.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.norbelix.WAMA.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.norbelix.WAMA.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.norbelix.WAMA.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.norbelix.WAMA.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norbelix.WAMA.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norbelix.WAMA.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norbelix.WAMA.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status preference file reuses the action prefix as its name, so every reader of
     * readStatus opens the same file that updateStatus writes.
     */
    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so a playlist loaded by one intent is still there when a later expand or save intent
     * reads it, even in a new service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Serializer serializer;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    private LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the stored text back
     * with valueOf, which works because updateStatus stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand replaces the
     * loaded playlist and may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public Audio558736_PlaylistManager() {
        super("Audio558736_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service. Passing 0L here overrides the one-day
     * default that onHandleIntent would apply if the extra were missing.
     */
    static Intent buildLoadIntent(Context appContext, String fileName) {
        Intent intent = new Intent(Audio558736_PlaylistManager.ACTION_LOAD, null, appContext, Audio558736_PlaylistManager.class);
        intent.putExtra(Audio558736_PlaylistManager.EXTRA_FILENAME, fileName);
        // A maximum age of 0 means the saved playlist never expires
        intent.putExtra(Audio558736_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The field is set first so that a broadcastError call right after reports the new status.
     * commit() writes synchronously, so readStatus in another component sees the value as soon as
     * this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist, or null when the file is stale, missing, unreadable, failed or
     * cancelled. The reason is left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String inputFileName, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        serializer = new Playlist.Serializer();
        try {
            // The time is taken before reading, so the time spent reading does not add to the
            // file's age.
            long now = System.currentTimeMillis();
            serializer.read(this, inputFileName);
            boolean failed = serializer.state == Playlist.Serializer.State.FAILED;
            if (!serializer.isCancelled() && !failed) {
                long ageMilliSecs = now - serializer.timestamp;
                // A timestamp in the future gives a negative age and also counts as stale.
                // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds
                // the limit, so the status is STALE and null is returned.
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = new Playlist(serializer, this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent broadcasts
                    // it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } else if (failed) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String outputFileName) {
        // A null or empty file name, or no playlist to save, fails at once with ERROR_SAVING and
        // an error broadcast, and no file is opened.
        if (playlist == null || outputFileName == null || "".equals(outputFileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFileName, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        serializer = new Playlist.Serializer(playlist);

        try {
            serializer.state = Playlist.Serializer.State.RUNNING;
            DataOutputStream dataOutputStream = null;
            try {
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(outputFileName, Context.MODE_PRIVATE)));
                serializer.write(dataOutputStream);
                serializer.state = Playlist.Serializer.State.DONE;
            } catch (IOException e) {
                serializer.state = Playlist.Serializer.State.FAILED;
                // The write error is rethrown after marking the serializer FAILED, so it reaches
                // the outer catch and ends in ERROR_SAVING.
                throw e;
            } finally {
                if (dataOutputStream != null) {
                    try {
                        // The nested finally closes the stream even when flush throws. An
                        // exception from either call also goes to the outer catch.
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            // Reached only when the write, flush and close all succeed. The return below skips the
            // error path.
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, outputFileName);
            broadcaster.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFileName, null);
    }

    /**
     * The status extra comes from the status field, so callers must call updateStatus before this.
     * Null file names or ids are left out of the intent rather than sent as null extras.
     */
    private void broadcastError(String inputFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (inputFileName != null) {
            intent.putExtra(EXTRA_FILENAME, inputFileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent, so broadcaster is set before
        // onHandleIntent uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
// Interrupt the serializer for this playlist unless it is saving
        if (status != PlaylistStatus.SAVING && serializer != null) {
            // Only a pending or running serializer is marked cancelled, so a finished or failed
            // state is kept.
            if (serializer.state == Playlist.Serializer.State.PENDING || serializer.state == Playlist.Serializer.State.RUNNING) {
                serializer.state = Playlist.Serializer.State.CANCELLED;
            }
        }

// Interrupt the expander for this playlist
        if (expander != null) {
            if (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String inputFileName;
        long maxAgeMilliSecs = 0;
        String outputFileName;

        // A null intent carries no action, so it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            inputFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty file name fails before any file access.
            if (inputFileName == null || "".equals(inputFileName)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(inputFileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(inputFileName, maxAgeMilliSecs);
            // Cancellation is checked before the result, so a cancelled request reports
            // CANCELLED_LOADING even when a playlist was read. The cancelled flag is never reset,
            // so later intents handled by the same instance also end here.
            if (cancelled || (serializer != null && serializer.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(inputFileName, null);
                return;
            }
            if (loadedPlaylist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only when a load succeeds, so a failed load keeps the
                // previous playlist.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra(EXTRA_FILENAME, inputFileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcaster.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells listeners why nothing was loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, inputFileName);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding;
            // The static playlist is copied to a local once, so the whole expand works on the same
            // object.
            Playlist playlistToExpand = currentPlaylist;

            if (playlistToExpand == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlistToExpand.id;
            // Parse the IntentService's parameters
            int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            outputFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the flag is true and the name is not the empty string. A
            // null name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            saveAfterExpanding = !"".equals(outputFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander copies the title, author, cover art, description and language
                    // of the current playlist. Its tracks come from the four resource arrays,
                    // given in files, titles, descriptions, track-types order.
                    expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.title);
                    String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                    String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                    String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
                    String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
                    expander.author = playlistToExpand.author;
                    expander.coverArt = playlistToExpand.coverArt;
                    expander.description = playlistToExpand.description;
                    expander.language = playlistToExpand.language;
                    expandedPlaylist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                            .build();

                }
            }

            // Checked after build, so an expander cancelled from onStartCommand or onDestroy while
            // it ran ends as CANCELLED_EXPANDING instead of being published.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before it replaces currentPlaylist and
                // is broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(expandedIntent);
                // The save runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or an error. The stored status then moves from EXPANDED to
                // SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, outputFileName);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // With no playlist loaded or expanded, currentPlaylist is null and savePlaylist
            // reports ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = currentPlaylist;
            outputFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, outputFileName);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // onStartCommand has already acted on the cancel, so there is nothing left to do when
            // it reaches the worker queue.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the work
        // in progress instead of waiting behind it. stopSelf then leads to onDestroy, which
        // cancels any serializer or expander still pending or running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (serializer != null) {
                serializer.state = Playlist.Serializer.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
