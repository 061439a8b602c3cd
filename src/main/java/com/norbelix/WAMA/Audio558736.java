package com.norbelix.WAMA;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the control-bar buttons and as the adapter's track-click and
 * context-menu listener, so taps on rows and buttons all come back to this one activity, which
 * holds the playlist, the service references and the UI state they share.
 */
public class Audio558736 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Request codes 1 to 3 each stand for one RingtoneManager type; they are reused as the
     * permission request codes passed to ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult and setAsWithPermission switch on the same values to pick the
     * type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; it differs from
     * 1 to 3, so onActivityResult can recognise the return from that screen and resume the
     * remembered set-as request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Group id of the track-info item; onContextItemSelected tests it before the numeric groups 1
     * to 4 and 11 to 19, so it must not take one of those values or that action would be hidden.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the progress dialog shown while track info is fetched; onPrepareDialog starts the
     * fetch when it is shown, and showTrackInfo removes it just before the info dialog appears.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * getEventName lower-cases this to build "audio_event", and getActivityTypeForAnalytics
     * returns it unchanged.
     */
    private static final String AUDIO_NAME = "Audio";

    private static boolean sInitializedAndromo = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent for the
     * "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker sCheckedParent = new AndromoActivity.ParentChecker();

    private int mToolbarColor;
    /**
     * Last text handed to setTrackTitle; it is saved in the bundle, restored in onCreate, and
     * compared with the no_track string to decide whether the title may be replaced or cleared.
     */
    private String mStatusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so it is null
     * before the first bind and every use here checks it first.
     */
    private AudioService mAudioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private boolean mCacheServiceBound;
    /**
     * Cache service instance taken from its binder; rows' download states, playback positions and
     * file paths are read and changed through it.
     */
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop, so a background sync
     * never outlives the visible screen.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset while the dialog shows.
     */
    private View mTrackInfoView;

    /**
     * Scroll offset of the info dialog's scroll view; saved only while the dialog shows, restored
     * as 0 otherwise, and applied by a post after layout.
     */
    int mTrackInfoScrollY;
    /**
     * Info-dialog texts, written by fillTrackInfo or restored from the bundle; an empty or null
     * value hides that section, and fillTrackInfo always leaves artist, album and year empty.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    /**
     * Row whose info is being fetched; while it is non-null the progress dialog is active, so
     * onSaveInstanceState parcels it and onCreate treats the info dialog as showing.
     */
    AudioItem mGettingTrackInfoItem;
    /**
     * Background task that fetches track info; cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    PendingTask mPendingTask;
    /**
     * Declared volatile so a write from one thread is visible to others; isNewBadUrl compares a
     * live stream's address with it, and it is kept across configuration changes through the
     * bundle.
     */
    volatile String mLastBad7Html;

    /**
     * True when the playlist comes from the playlist manager instead of resource arrays; it
     * decides whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Set to false in onCreate and cleared after any auto-play, so the first track is started at
     * most once per request.
     */
    private boolean mAutoPlayFirstTrack;
    private boolean mRetainingInstance;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Refresh item from the options menu, or null when the menu isn't built yet or the refresh
     * item was removed; startRefreshAnimation uses that null to defer the animation.
     */
    private MenuItem mRefreshItem;
    /**
     * Records a refresh-animation request made before mRefreshItem existed; onCreateOptionsMenu
     * starts the animation once it finds the item, and the flag is saved across configuration
     * changes.
     */
    private boolean mStartProgressWhenMenuReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only for an expandable playlist,
     * since only that kind can be expanded again from the menu.
     */
    private boolean mNeedPlaylistExpanderAction;
    /**
     * True while the info dialog is open; cleared by the dialog's OK and cancel handlers, and it
     * gates both the filling in onPrepareDialog and the scroll save in onSaveInstanceState.
     */
    boolean mShowingTrackInfo;
    /**
     * Playlist shown by the adapter; after onServiceConnected it may be the very object the
     * service holds, so changes to its current index are seen by both.
     */
    private Playlist mPlaylist;
    private AudioCacheControl mAudioCacheControl;

    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    // Index of this activity in the activity class list.
    int mActivityIndex = -1;
    /**
     * Pending set-as request code and row position, kept while the user passes through the
     * permission dialogs or the settings screen; -1 means none, and each finishing or cancelling
     * path resets both.
     */
    private int mRequestCode = -1;
    private int mItemToSet = -1;

    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so successive messages update one toast
     * object.
     */
    private Toast mToast = null;

    /**
     * Default tints until applyThemeColors takes colors from the toolbar theme or swatch; the
     * active color tints buttons and texts, the accent color tints the shuffle and repeat
     * indicators in their off state.
     */
    private int mActiveColor = 0xdfffffff;
    private int mAccentColor = 0xdfffffff;

    private boolean mServiceBound = false;
    /**
     * Set when a bind has been requested but not yet connected, so onStart doesn't bind a second
     * time; onStop clears it together with mServiceBound after unbinding.
     */
    private boolean mBindRequested = false;

    private boolean mShowRingtoneItem = true;
    private boolean mShowNotificationItem = true;
    private boolean mShowAlarmItem = true;
    private boolean mShowShareItem = true;
    private boolean mShowShareMenuItem = true;

    private boolean mTimeBlinkOn = false;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it from
     * any thread run on the main thread where dialogs and views may be touched.
     */
    private final Handler mHandler = new Handler();
    private int mLastRotation = -1;

    // Track to play automatically, passed in with the launching intent.
    private int mActivityTrackIndex = -1;

    /**
     * Connection to the audio service: on connect it records the service, refreshes the controls,
     * reconciles the playlists and starts any requested auto-play.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef; the blocks below still
            // check it for null before use.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mServiceBound = true;
            // Controls are refreshed first so the seek bar, times and buttons match the service
            // before the playlist is reconciled.
            updateControls();

            // A service paused on this playlist makes the current time blink, the same signal the
            // Paused broadcast gives through AudioServiceReceiver.
            if (mAudioService != null
                    && isPlayingCurrentPlaylist()
                    && mAudioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // When the service already has a non-empty playlist that isSamePlaylist accepts, the
            // activity adopts the service's object so both share one current index; when the
            // service has none or an empty one, ours is handed over. A different non-empty
            // playlist in the service is left in place.
            if (mPlaylist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist
                        mPlaylist = servicePlaylist;
                        // Resets the service's start position to 0 and turns its restore state
                        // off, as the other hand-overs in this class do before the service plays
                        // from this playlist.
                        mAudioService.startPosition = 0;
                        mAudioService.setRestoreState(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setRestoreState(false);
                }

                // An index from the launching intent takes precedence over first-track auto-play;
                // both are cleared afterwards so a later reconnect doesn't start playback again.
                if (mActivityTrackIndex >= 0) {
                    playTrackAt(mActivityTrackIndex);
                    mActivityTrackIndex = -1;
                    mAutoPlayFirstTrack = false;
                } else if (mAutoPlayFirstTrack) {
                    playTrackAt(0);
                    mAutoPlayFirstTrack = false;
                }
            }

            // Shuffle and repeat icons are redrawn now that the service and playlist are settled.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; mAudioService keeps its last reference until
            // onDestroy and mBindRequested keeps its value.
            mServiceBound = false;
        }
    };

    /**
     * Connection to the cache service: it selects the shared cache file, starts a merge of this
     * screen's own cache file when one is present, and launches CacheSyncTask.
     */
    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mCacheServiceBound = true;

            // Makes "audio_cache.dat" the service's current cache file; a map loaded under another
            // non-empty name is first stored and saved under that name and the switch passes
            // false, while an empty name switches with true, and no loaded map switches with
            // false.
            if (mCacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(mCacheService.currentFilename)) {
                    if (mCacheService.currentFilename == null || mCacheService.currentFilename.length() <= 0) {
                        mCacheService.switchCacheFile("audio_cache.dat", true);
                    } else {
                        AudioCacheService.putCacheMap(mCacheService.currentFilename, mCacheService.cacheMap);
                        mCacheService.saveCache(mCacheService.currentFilename);
                        mCacheService.switchCacheFile("audio_cache.dat", false);
                    }
                }
            } else {
                mCacheService.switchCacheFile("audio_cache.dat", false);
            }

            // When isNotFound reports false for this screen's own cache file and it isn't already
            // the current file, AudioCacheLoader is started with the MERGE_AND_DELETE extra set
            // for that file.
            if (!AudioCacheService.isNotFound(mCacheService, "Audio558736_cache.dat")
                    && !"Audio558736_cache.dat".equals(mCacheService.currentFilename)) {
                Intent loaderIntent = new Intent(mCacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.norbelix.WAMA.extra.FILENAME", "Audio558736_cache.dat");
                loaderIntent.putExtra("com.norbelix.WAMA.extra.MERGE_AND_DELETE", true);
                mCacheService.startService(loaderIntent);
            }

            // Bring the rows' cache states in line now that the cache service is here.
            mCacheSyncTask = new CacheSyncTask();
            // doInBackground reads the activity through this field, so it has to be assigned
            // before execute is called or the task would dereference null.
            mCacheSyncTask.activity = Audio558736.this;
            mCacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag so the next onStart binds again, and drops mAudioCacheControl
            // along with the connection.
            mCacheServiceBound = false;
            mAudioCacheControl = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; BlinkTask holds the
     * handler, interval and running flag that startBlinking and stopBlinking use to post and
     * remove it.
     */
    private BlinkTask mBlinker = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (mCurrentTimeView != null) {
                mCurrentTimeView.setVisibility(mTimeBlinkOn ? View.VISIBLE
                        : View.INVISIBLE);
                mTimeBlinkOn = !mTimeBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and reposts itself on the seek bar; the chain
     * ends when playback stops, or when the service or the seek bar is gone, which happens after
     * onStop nulls mSeekBar.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mAudioService == null || mSeekBar == null)
                return;

            int position = mAudioService.getCurrentPosition();

            // getCurrentPosition gives -1 when there is no position; the bar then gets -1, which
            // SeekBar clamps to its minimum, and the time reads 0:00.
            if (position != -1) {
                mSeekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                mSeekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Reposting only while playing means a paused or stopped track leaves the bar where it
            // was until a broadcast or updateControls moves it.
            if (mAudioService.isPlaying()) {
                mSeekBar.postDelayed(mProgressUpdater, 1000L);
            }
        }
    };

    /**
     * Looks the view up on first use and caches it; a layout without time_current makes the call
     * do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total-time view; a missing view leaves the text unset.
     */
    private void setTotalTimeText(String text) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (mTotalTimeView != null) {
            mTotalTimeView.setText(text);
        }
    }

    /**
     * Redraws the list, so each row shows its download state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mRecyclerView is assigned in onCreate, before onStart registers this receiver, so it
            // is not null when a broadcast arrives.
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with a maximum age in
     * milliseconds; onCreate and onRestart pass 86400000 (one day) normally and onCreate passes 0
     * when a track-info dialog was open. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.norbelix.WAMA.Audio558736.PlaylistManager.action.LOAD",
                null,
                this,
                Audio558736_PlaylistManager.class);

        loadIntent.putExtra("com.norbelix.WAMA.PlaylistManager.extra.FILENAME", "Audio558736_playlist.json");
        loadIntent.putExtra("com.norbelix.WAMA.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds the dialog texts from a row and optional stream metadata. With metadata, the title
     * gains the now-playing text after a blank line and the statistics block lists status, current
     * and unique listeners, peak, maximum and bitrate on separate lines; with null or the object
     * TrackInfo.empty() returns, compared by reference, the title is the row's title and the
     * statistics text is empty.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcastText;

        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            if (trackInfo.getNowPlaying().length() > 0) {
                mTrackInfoTitle = item.title + newLine + newLine + trackInfo.getNowPlaying();
            } else {
                mTrackInfoTitle = item.title;
            }

            // A status of 0 selects the offline string and any other value the online string; each
            // later part is joined with the system line separator.
            shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            mTrackInfoTitle = item.title;
            shoutcastText = "";
        }

        mTrackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections after a fresh fetch, while the description comes straight from the row.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Clears the pending task and item at once, then posts the dialog change to mHandler, so it
     * may be called from any thread; the progress dialog is removed before the filled info dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        mPendingTask = null;
        mGettingTrackInfoItem = null;

        if (mHandler == null)
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog drops the managed progress dialog entirely, so it is not shown
                // again after a configuration change.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, trackInfo);
                // A freshly fetched info dialog always opens scrolled to the top; only a dialog
                // rebuilt from saved state uses a stored offset.
                mTrackInfoScrollY = 0;
                mShowingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Builds a row's context menu with the row position as every item's id, so
     * onContextItemSelected reads the position from getItemId and the action from the group id: 6
     * for info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position adds nothing.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (mPlaylist == null)
            return;

        if (!mPlaylist.isValidIndex(position))
            return;

        AudioItem item = mPlaylist.getItem(position);

        if (item != null) {
            // Place the track title in the context menu.
            menu.setHeaderTitle(item.title);
            menu.add(
                    CONTEXT_MENU_TRACK_INFO,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs hasTelephony, which returns true when the device has a
        // phone type and also when no TelephonyManager is available.
        if (mShowRingtoneItem && hasTelephony()) {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (mShowNotificationItem) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (mShowAlarmItem) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (mShowShareItem) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrackAt, after
     * which the analytics getters are called.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Example: AUDIO_NAME "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return AUDIO_NAME.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio558736_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_NAME;
    }

    /**
     * Stores the text in mStatusText even when the title view can't be found, so the saved state
     * and the no_track comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist shell with no tracks, the AUTOMATIC type and the stored modes, publishes
     * it through the manager's static current-playlist slot, and starts the EXPAND action with the
     * resource ids of the file, title, description and type arrays, so the manager fills the
     * playlist and saves it to the JSON file. The answer arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.norbelix.WAMA.Audio558736.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio558736_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Uses the same id as the resource-built playlist in onCreate, so both ways of building
        // this screen's playlist produce the same id.
        expander.id = "Audio558736/playlist_1001244_841869_558736";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The shell must be published before startService, since the intent below carries only
        // resource ids and a file name, not the playlist.
        Audio558736_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
                "com.norbelix.WAMA.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio558736_track_files);
        expandIntent.putExtra(
                "com.norbelix.WAMA.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio558736_track_titles);
        expandIntent.putExtra(
                "com.norbelix.WAMA.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio558736_track_descriptions);
        expandIntent.putExtra(
                "com.norbelix.WAMA.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio558736_track_types);
        expandIntent.putExtra(
                "com.norbelix.WAMA.PlaylistManager.extra.FILENAME",
                "Audio558736_playlist.json");
        expandIntent.putExtra(
                "com.norbelix.WAMA.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        // Starts the refresh item's animation, or records the request when the menu isn't built
        // yet; PlaylistManagerReceiver stops it when expansion ends or fails.
        startRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, so all instances share its answer for the "material"
        // key.
        return sCheckedParent.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and the playlist; services are bound later in onStart, so mAudioService is
     * null here on a first start and auto-play waits for onServiceConnected or
     * refreshPlaylistAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers through
        // it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio558736_activity_title);

        // Inflate the music control bar.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null) {
            // NO_ID makes the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();

            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility on every state change.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(Audio558736.this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(Audio558736.this);
        }

        // prev
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(Audio558736.this);
        }

        // next
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(Audio558736.this);
        }

        // Set up the shuffle indicator.
        ImageButton shuffleModeBtn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleModeBtn != null) {
            shuffleModeBtn.setOnClickListener(Audio558736.this);
        }

        // Set up the repeat indicator.
        ImageButton repeatModeBtn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatModeBtn != null) {
            repeatModeBtn.setOnClickListener(Audio558736.this);
        }

        // Use a linear layout manager
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes don't alter its own size, so item changes don't
        // force a full relayout of the view.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Get the index of this activity in the activity class list
        if (mActivityIndex == -1) {
            // Finds this class in the activity list by matching the package-qualified entry. For
            // example, package "com.norbelix.WAMA" and entry "Audio558736" match this class. The
            // index stays -1 if there is no entry, and ActivityTitles.get uses it for share text.
            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisActivityName = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;

            for (int i = 0; i < parentClassNames.length; ++i) {
                if (thisActivityName.equals(prefix + parentClassNames[i])) {
                    index = i;
                    break;
                }
            }

            mActivityIndex = index;
        }

        // True when the saved state had the info dialog open or a fetch under way; it makes
        // loadPlaylistIfStale receive 0 instead of one day below.
        boolean restoredIsShowingTrackInfo;

        // Restore the instance state after a configuration change.
        if (savedInstanceState != null) {
            // The bundle exists only when the activity is recreated, so each value here is the one
            // onSaveInstanceState wrote.
            restoredIsShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = restoredIsShowingTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch under way counts as showing because the platform restores the managed
            // progress dialog, and onPrepareDialog then restarts the fetch for this row.
            if (mGettingTrackInfoItem != null) {
                restoredIsShowingTrackInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");

            // Puts the last title back on screen before the service reconnects and updateControls
            // runs.
            if (mStatusText != null)
                setTrackTitle(mStatusText);

            mStartProgressWhenMenuReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedPlaylistExpanderAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredIsShowingTrackInfo = false;
        }

        // AutoPlayTrack chooses a row to start once the service is bound; -1, the default, means
        // none.
        Intent i = getIntent();

        if (i != null) {
            mActivityTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
        }

        // First-track auto-play is off for this screen; only the intent's index can start playback
        // automatically.
        mAutoPlayFirstTrack = false;

        // When the playlist manager is already loading, no second load is started here; the flags
        // and the refresh animation are set up for the work under way instead.
        if (!Audio558736_PlaylistManager.isLoading(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this);

            if (mPlaylistIsExpandable) {
                // Load the saved playlist, expanding it again if it's
                // older than one day.
                mNeedPlaylistExpanderAction = true;
                // Passes 0 instead of one day when a track-info dialog was showing or being
                // fetched before the activity was recreated.
                loadPlaylistIfStale(!mShowingTrackInfo && !restoredIsShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable path: the playlist is built synchronously from four parallel
                // resource arrays, one entry per track, so the adapter can be filled at once
                // without waiting for the manager.
                expander.id = "Audio558736/playlist_1001244_841869_558736";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources res = getResources();
                expander.addTracks(
                        res.getStringArray(R.array.Audio558736_track_files),
                        res.getStringArray(R.array.Audio558736_track_titles),
                        res.getStringArray(R.array.Audio558736_track_descriptions),
                        res.getStringArray(R.array.Audio558736_track_types));
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                mPlaylist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager is already busy with this playlist.
            if (savedInstanceState == null) {
                // Chained assignment gives both flags the same value, but only on a fresh start,
                // since a recreated activity has already restored them from the bundle.
                mNeedPlaylistExpanderAction = mPlaylistIsExpandable = Playlist.isExpandable(this);
            }

            // If we're currently expanding the playlist, start the
            // refresh animation.
            if (Audio558736_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Records the display rotation at creation in mLastRotation.
            mLastRotation = display.getRotation();
        }

        // -1 means no explicit color, so applyThemeColors takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the swatch gave no color, so the control bar keeps its current
        // background; the text color is applied either way.
        if (backgroundColor != -1) {
            mToolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(mToolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Takes the active color from the argument or, for -1, from the toolbar theme's primary color,
     * keeping the previous value when no toolbar theme resolves. The accent color is the theme's
     * secondary color, with the active color passed as its second argument. Buttons, title and
     * times get the active color and the two mode indicators the accent color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Take the color from the toolbar theme, if there is one.
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                mActiveColor = color;
            }
        } else {
            mActiveColor = color;
        }

        // With no toolbar theme the accent stays equal to the active color, so the indicators look
        // like the buttons.
        mAccentColor = mActiveColor;

        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            mAccentColor = ThemeAttrs.getSecondaryColor(
                    ThemeAttrs.getThemedContext(this, toolbarTheme),
                    mActiveColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels' color with the tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(mActiveColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(mActiveColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(mActiveColor);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout; the view lookups in onCreate depend on its ids.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Hands a row to SetRingtoneService with its playlist folder and RingtoneManager type, after
     * checking that external storage is mounted, that the row exists and isn't a live stream, and,
     * for ringtones, that the device has telephony. Each refusal shows a long toast, most naming
     * the type through getTypeLabel.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The ringtone file can't be written without external storage.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = null;

        if (mPlaylist != null) {
            if (mPlaylist.isValidIndex(index)) {
                item = mPlaylist.getItem(index);
            }

            if (item != null) {
                // Live streams have no fixed file to store, so they are refused for every type.
                if (item.type.isLiveStream()) {
                    // Live streams can't be used as ringtones, notification
                    // or alarm sounds.
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent;

                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norbelix.WAMA.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norbelix.WAMA.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.norbelix.WAMA.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        Intent intent;

        switch (v.getId()) {
            // Play hands the playlist to the service again and asks it to play the playlist's
            // current index, or 0 when there is no playlist; without a bound service nothing
            // happens.
            case R.id.play:
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    intent = new Intent(
                            mAudioService.getPlayAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    intent.putExtra("com.norbelix.WAMA.extra.TRACK_INDEX",
                            (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.norbelix.WAMA.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case R.id.pause:
                if (mAudioService != null) {
                    intent = new Intent(
                            mAudioService.getPauseAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.stop:
                if (mAudioService != null) {
                    intent = new Intent(
                            mAudioService.getStopAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.prev:
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(
                            mAudioService.getPreviousAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(
                            mAudioService.getNextAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    // The same local step forward, marked as a manual advance.
                    mPlaylist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            // Any mode other than SEQUENTIAL counts as on, so one click always turns shuffle off
            // from such a mode and on from SEQUENTIAL, with a toast for the new state.
            case R.id.indicator_shuffle:
                // Toggle shuffle mode; it's a one-click thing here.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                        break;

                    default:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                        break;
                }
                break;
            // Each click moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF, showing a toast for the new mode.
            case R.id.indicator_repeat:
                // Cycle through the repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Preferences file that holds the shuffle and repeat modes; getPreferences, used for the list
     * position, reads a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.norbelix.WAMA.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name and converts it with valueOf; a missing key gives SEQUENTIAL. The
     * fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;

        prefs = getPrefs();

        if (prefs != null) {
            // Get the shuffle mode preference.
            String name = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that isn't a
            // ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        // If shuffle mode could not be fetched, try to get it from either
        // the current playlist or the service.
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same pattern for repeat mode: a missing key gives OFF, and the playlist, service and OFF
     * fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;

        prefs = getPrefs();

        if (prefs != null) {
            // Get the repeat mode preference.
            String name = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        // If repeat mode could not be fetched, try to get it from either
        // the current playlist or the service.
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners, or
     * swaps its playlist afterwards, then restores the saved scroll position. When the service is
     * bound it starts the intent's row if the player is stopped, or paused on another playlist;
     * the intent's index is consumed either way.
     */
    private void refreshPlaylistAdapter() {
        if (mRecyclerView == null) {
            return;
        } else if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    mPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        SharedPreferences prefs;

        prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // listIndex is the first fully visible row written by savePlaybackState; 0 when
            // nothing was saved yet.
            int firstItem = prefs.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(firstItem);
            }
        }

        if (mPlaylist == null || mAudioService == null)
            return;

        boolean playerStopped;
        boolean playingThisPlaylist;

        // Service state is checked only when an index or auto-play was requested, since otherwise
        // nothing would be started.
        if (mActivityTrackIndex >= 0) {
            playingThisPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
            playerStopped = mAudioService.isStopped();

            // A service paused on this same playlist is left as it is, so the user's paused track
            // is not replaced by the requested one.
            if (playerStopped || (mAudioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(mActivityTrackIndex);
            }

            mActivityTrackIndex = -1;
        } else if (mAutoPlayFirstTrack) {
            playingThisPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
            playerStopped = mAudioService.isStopped();

            if (playerStopped || (mAudioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(0);
            }
        }

        mAutoPlayFirstTrack = false;
    }

    /**
     * Binds both services and registers the four receivers, each guarded by a flag or null check
     * so a repeated onStart doesn't bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service when it isn't running; the START action and player
        // type travel on the bind intent.
        if (!mServiceBound && !mBindRequested) {
            mBindRequested = true;

            Intent intent = new Intent(
                    "com.norbelix.WAMA.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.norbelix.WAMA.extra.PLAYER_TYPE",
                    0);
            bindService(
                    intent,
                    mAudioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!mCacheServiceBound) {
            Intent intent = new Intent("com.norbelix.WAMA.AudioCache.action.START", null, this, AudioCacheService.class);

            // Started as well as bound, so a download goes on after the last unbind in onStop.
            startService(intent);
            bindService(
                    intent,
                    mCacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so each one is registered once per start.
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norbelix.WAMA.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.norbelix.WAMA.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norbelix.WAMA.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norbelix.WAMA.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norbelix.WAMA.broadcast.ERROR");
            // Adding DEFAULT lets broadcasts that carry that category match; intents without
            // categories match the filter anyway.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            mLocalBroadcastManager.registerReceiver(
                    mAudioServiceReceiver,
                    intentFilter);
        }

        if (mAudioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norbelix.WAMA.AudioCache.broadcast.STATUS_CHANGE");

            intentFilter.addAction("com.norbelix.WAMA.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.norbelix.WAMA.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.norbelix.WAMA.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            mLocalBroadcastManager.registerReceiver(
                    mAudioCacheServiceReceiver,
                    intentFilter);
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norbelix.WAMA.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.norbelix.WAMA.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            mLocalBroadcastManager.registerReceiver(
                    mSetRingtoneReceiver,
                    intentFilter);
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norbelix.WAMA.Audio558736.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.norbelix.WAMA.Audio558736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norbelix.WAMA.Audio558736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norbelix.WAMA.Audio558736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            // Respond to errors.
            intentFilter.addAction("com.norbelix.WAMA.Audio558736.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            mLocalBroadcastManager.registerReceiver(
                    mPlaylistManagerReceiver,
                    intentFilter);
        }

        // When mAudioService is still null this shows the no-track state, and onServiceConnected
        // refreshes the controls again once bound.
        updateControls();
    }

    /**
     * Saves the info-dialog texts, the row being fetched, the flags and the title so onCreate can
     * rebuild the state; the scroll offset is stored only while the info dialog is showing, and
     * onCreate restores 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        // The offset is read from the live scroll view at save time, since only the dialog itself
        // knows how far it was scrolled.
        if (mShowingTrackInfo
                && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenMenuReady);
        outState.putBoolean("NeedRefreshAction", mNeedPlaylistExpanderAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        // Save the status text for the track indicator
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Sets mRetainingInstance, which onPause resets to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the sync task, unbinds both services and unregisters all four receivers, then drops cached
     * views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is saving avoids starting a second SAVE for the same
        // file.
        if (mPlaylistIsExpandable
                && !Audio558736_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        if (mServiceBound) {
            unbindService(mAudioServiceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }

        if (mCacheServiceBound) {
            unbindService(mCacheServiceConnection);
            mCacheServiceBound = false;
        }

        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mAudioCacheServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        mTrackTitleView = null;
        // With mSeekBar null, mProgressUpdater returns at its next run and no longer reposts
        // itself.
        mSeekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch, clears the fetched row and drops the service reference
     * before calling super.
     */
    @Override
    protected void onDestroy() {
        if (mPendingTask != null) {
            mPendingTask.cancel(true);
            mPendingTask = null;
        }

        mGettingTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Stores the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save the positions if needed.
        savePlaybackState();
        mRetainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from another screen an expandable playlist is rechecked: a last manager status of
     * EXPANDED starts a new expansion, SAVED reloads it when older than a day, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;

        if (mPlaylistIsExpandable) {
            AdLoader.restart();
            status = Audio558736_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it's over a day old.
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION as for an empty list, plus the player state name and current index, in this
     * activity's own preferences.
     */
    private void savePlaybackState() {
        if (mLayoutManager != null) {

            int firstItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs;

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", firstItem);

                    if (mPlaylist != null) {
                        edit.putString("playerState", mPlaylist.playerState.name());
                        edit.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Publishes mPlaylist through the manager's static slot before starting the SAVE action,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.norbelix.WAMA.Audio558736.PlaylistManager.action.SAVE",
                null,
                this,
                Audio558736_PlaylistManager.class);

        intent.putExtra(
                "com.norbelix.WAMA.PlaylistManager.extra.FILENAME",
                "Audio558736_playlist.json");
        Audio558736_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Reports phone capability from the phone type: PHONE_TYPE_NONE gives false, any other type
     * true, and a null TelephonyManager also gives true.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Return from the write-settings screen: if writing is now allowed and a set-as request is
     * pending, it continues with the storage check; otherwise the pending request is dropped. The
     * result code is not consulted, only canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Returning from the system screen for the write settings
            // permission.
            if (canWriteSettings()) {
                if (mRequestCode != -1
                        && mItemToSet != -1) {
                    setAsWithPermission(mRequestCode, mItemToSet);
                }
            } else {
                mRequestCode = -1;
                mItemToSet = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean retVal = true;

        // Before API 23 (M) there is no runtime check for writing system settings, so true is
        // returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }

    /**
     * Inflates the menu, pins the share item to the action bar or removes it, keeps the refresh
     * item only for expandable playlists, then lets the base class add its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set the Share menu item to always show.
        if (mShowShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh animation requested before the menu existed starts here, now that mRefreshItem
        // has been found.
        if (mNeedPlaylistExpanderAction) {
            mRefreshItem = menu.findItem(R.id.refresh);

            if (mStartProgressWhenMenuReady) {
                startRefreshAnimation();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Create the parent menu items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view; with no item yet it only records the request so
     * onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;

        if (mRefreshItem != null) {
            startWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
        }

        mStartProgressWhenMenuReady = startWhenReady;
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred request, so a
     * later menu build doesn't restart it.
     */
    private void stopRefreshAnimation() {
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
        }

        mStartProgressWhenMenuReady = false;
    }

    /**
     * Checks the submenu item that matches the stored modes each time the menu is prepared; any
     * shuffle mode other than SEQUENTIAL checks the on item, and any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        // Set up the Shuffle Mode submenu item.
        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        modeId = R.id.shuffle_mode_off;
                        break;

                    default:
                        modeId = R.id.shuffle_mode_on;
                        break;
                }

                item = submenu.findItem(modeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set up the Repeat Mode submenu item.
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(modeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items it doesn't mark as handled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        boolean handled;
        Intent intent;

        switch (id) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expansion so refreshPlaylistAdapter can scroll
            // back to it when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items act only with a playlist and show no toast, since null is passed as the
            // text; without a playlist they go to the base class.
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text comes from the first source that yields something: the service's
            // now-playing text unless it is the no-track string, plus a remote item's address;
            // else the local current item; else the listening_to string with the activity title.
            case R.id.share:
                String messageToShare = "";

                // Example: now-playing text "Song A" on a remote item gives the listening_to
                // string with "Song A", then a space and the item's uri.
                if (mAudioService != null
                        && mAudioService.isPrepared()) {
                    // Tell them what the service is playing.
                    String nowPlayingText = mAudioService.getNowPlayingText();

                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        messageToShare = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem item = mAudioService.getCurrentItem();

                    if (item != null && item.isRemote()) {
                        // Add the track address.
                        if (messageToShare.length() > 0) {
                            messageToShare += " ";
                        }

                        messageToShare += item.uri;
                    }
                } else if (mPlaylist != null
                        && mPlaylist.getCurrentIndex() != -1) {
                    messageToShare = getNowPlayingText(mPlaylist.getCurrentItem());
                }

                // Fall back to the activity title.
                if (messageToShare.length() == 0) {
                    messageToShare = getString(
                            R.string.listening_to,
                            ActivityTitles.get(this, mActivityIndex));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        messageToShare);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    intent = new Intent(
                            mAudioService.getStopAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The item id is the row position and the group id the action, as populateContextMenu assigns
     * them; an id of -1 marks an item not tied to a row and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();

        if (position == -1) {
            // The menu item is not for an individual list item.
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Stores the row and shows the progress dialog; onPrepareDialog then starts the fetch for
        // mGettingTrackInfoItem.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            // Track info
            if (mPlaylist != null) {
                AudioItem item = mPlaylist.getItem(position);

                if (item != null) {
                    mGettingTrackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        // Each set-as action runs at once when the app may write system settings, or first sends
        // the user to the write-settings screen with the request remembered; a hidden entry does
        // nothing but still returns true.
        switch (groupId) {
            case 1:
                // Ringtone
                if (mShowRingtoneItem) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                return true;
            case 2:
                // Notification sound
                if (mShowNotificationItem) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case 3:
                // Alarm sound
                if (mShowAlarmItem) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                }
                return true;
            // Shares the row's own now-playing text, falling back to the activity title when that
            // text is empty; without a playlist or row a toast explains instead.
            case 4:
                // Share
                if (mShowShareItem) {
                    Intent intent = null;

                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(position);

                        if (item != null) {
                            String nowPlayingText = getNowPlayingText(item);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityTitles.get(this, mActivityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads a row and plays it afterwards: the PendingIntent wraps AudioService's PLAY
            // action for this row and playlist, carrying another PendingIntent for the manager's
            // load of the JSON playlist. Only downloadable rows that aren't live streams qualify;
            // the download goes through the bound cache service or, without one, a DOWNLOAD
            // intent.
            case 11:
                // Download the track and play it afterwards.
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The play PendingIntent and the load PendingIntent each get a request
                        // code from PendingIntentIds.next; PendingIntents whose intents match and
                        // share a request code would be one and the same.
                        int requestCode = PendingIntentIds.next();
                        Playlist playlist = mPlaylist;
                        String title = item.title;
                        Intent serviceIntent;
                        PendingIntent autoplayIntent;

                        serviceIntent = new Intent(
                                "com.norbelix.WAMA.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent.putExtra(
                                "com.norbelix.WAMA.extra.TRACK_INDEX",
                                position);
                        serviceIntent.putExtra(
                                "com.norbelix.WAMA.extra.PLAYER_TYPE",
                                0);

                        if (playlist != null) {
                            serviceIntent.putExtra(
                                    "com.norbelix.WAMA.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        serviceIntent.putExtra(
                                "com.norbelix.WAMA.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio558736_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra(
                                    "com.norbelix.WAMA.extra.TITLE",
                                    title);
                        }

                        Intent loadIntent = Audio558736_PlaylistManager.buildLoadIntent(
                                this,
                                "Audio558736_playlist.json");
                        serviceIntent.putExtra(
                                "com.norbelix.WAMA.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        PendingIntentIds.next(),
                                        loadIntent,
                                        0));
                        autoplayIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                serviceIntent,
                                0);

                        if (autoplayIntent != null) {
                            if (mCacheService != null) {
                                mCacheService.downloadFile(
                                        item.uri,
                                        false,
                                        true,
                                        autoplayIntent);
                            } else {
                                Intent downloadIntent;

                                downloadIntent = new Intent(
                                        "com.norbelix.WAMA.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.norbelix.WAMA.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra(
                                        "com.norbelix.WAMA.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.norbelix.WAMA.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            // This break leaves the switch so the analytics calls after it run.
                            break;
                        }

                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a plain download without autoplay, directly on the bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download the track.
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (mCacheService != null) {
                            mCacheService.queueDownload(item.uri);
                            return true;
                        }

                        Intent downloadIntent;

                        downloadIntent = new Intent(
                                "com.norbelix.WAMA.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra(
                                "com.norbelix.WAMA.extra.FROM_URI",
                                item.uri);
                        downloadIntent.putExtra(
                                "com.norbelix.WAMA.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancels only rows in the QUEUED or DOWNLOADING state, sending FileDownloader a
            // CANCEL intent with the address, the current time and the current cache file name;
            // needs the cache service bound.
            case 13:
                // Cancel a queued or running download.
                if (mPlaylist != null && mCacheService != null) {
                    AudioItem item = mPlaylist.getItem(position);

                    if (item != null) {
                        String uri = item.uri;

                        if (mCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.State state = mCacheService.cacheMap.getState(uri);

                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.norbelix.WAMA.FileDownloader.action.CANCEL",
                                        null,
                                        mCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.norbelix.WAMA.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.norbelix.WAMA.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.norbelix.WAMA.extra.AUDIO_CACHE_FILENAME",
                                        mCacheService.currentFilename);
                                mCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Both groups play the row and then reach the analytics calls after the switch.
            case 14:
            case 15:
                playTrackAt(position);
                break;
            // Pause acts only when the service plays this playlist and the row is its current one;
            // any other row is ignored.
            case 16:
                // Pause the track if it is the current one.
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                        && mPlaylist.isCurrentIndex(position)) {
                    mAudioService.startPosition = 0;
                    mAudioService.setRestoreState(false);
                    startService(new Intent(mAudioService.getPauseAction(), null, this,
                            mAudioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop the track if it is the current one.
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                        && mPlaylist.isCurrentIndex(position)) {
                    mAudioService.startPosition = 0;
                    mAudioService.setRestoreState(false);
                    startService(new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass()));
                    return true;
                }
                return true;
            // For the playing row the service seeks to 0 and the cache's stored position is reset;
            // for another row only the stored position is reset when the cache service is bound.
            // The list is redrawn when anything changed.
            case 18:
                // Rewind the track to its start.
                if (mAudioService != null && mPlaylist != null) {
                    boolean changed = false;

                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                            && mPlaylist.isCurrentIndex(position)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setRestoreState(false);
                        mAudioService.seekTo(0);

                        if (mCacheService != null) {
                            mCacheService.setPlaybackPosition(mPlaylist.getTrackUri(position), 0);
                        }

                        changed = true;
                    } else if (mCacheService != null) {
                        mCacheService.setPlaybackPosition(mPlaylist.getTrackUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // to the cache service when unbound.
            case 19:
                // Delete the downloaded file.
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(position);

                    if (item != null) {
                        if (mCacheService != null) {
                            mCacheService.deleteCachedFile(item.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent(
                                "com.norbelix.WAMA.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.norbelix.WAMA.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                // We don't handle this. Pass it on.
                return super.onContextItemSelected(menuItem);
        }

        // Reached only by the cases that break out of the switch, 11 and 14/15; every other case
        // returns.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds the two managed dialogs; onPrepareDialog fills or starts them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent because the dialog supplies the container; the view
                // is kept for onPrepareDialog and onSaveInstanceState.
                mTrackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear mShowingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState treat the dialog as closed.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog loadingDialog = new ProgressDialog(this);

                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Only a running fetch is cancelled here, along with its row and
                                // the dialog itself.
                                if (mPendingTask != null) {
                                    mPendingTask.cancel(true);
                                    mPendingTask = null;
                                    mGettingTrackInfoItem = null;
                                    removeDialog(
                                            DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                return loadingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown, including after a restore. The info dialog gets
     * its title, or a no-title string, and shows artist, album, year, statistics and description,
     * each with heading and rule, only when non-empty; the progress dialog starts the fetch for
     * the stored row.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        TextView titleView;
        TextView bodyView;
        View labelView;
        View lineView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog isn't marked as showing or its view wasn't
                // inflated.
                if (!mShowingTrackInfo
                        || mTrackInfoView == null)
                    break;
                titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    String title;

                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        title = mTrackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                labelView = mTrackInfoView.findViewById(R.id.artist_heading);
                lineView = mTrackInfoView.findViewById(R.id.artist_line);
                bodyView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);

                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(mTrackInfoArtist);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }

                labelView = mTrackInfoView.findViewById(R.id.album_heading);
                lineView = mTrackInfoView.findViewById(R.id.album_line);
                bodyView = (TextView) mTrackInfoView.findViewById(R.id.album_text);

                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(mTrackInfoAlbum);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }

                labelView = mTrackInfoView.findViewById(R.id.year_heading);
                lineView = mTrackInfoView.findViewById(R.id.year_line);
                bodyView = (TextView) mTrackInfoView.findViewById(R.id.year_text);

                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(mTrackInfoYear);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }

                labelView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                bodyView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);

                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(mTrackInfoShoutcast);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }

                labelView = mTrackInfoView.findViewById(R.id.description_heading);
                lineView = mTrackInfoView.findViewById(R.id.description_line);
                bodyView = (TextView) mTrackInfoView.findViewById(R.id.description_text);

                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(mTrackInfoDescription);
                        bodyView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) mTrackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }

                        // This break leaves the switch early; description is the last section, so
                        // nothing after it is skipped.
                        break;
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream metadata unless isNewBadUrl says their address equals
                // mLastBad7Html, in which case empty info is shown at once; assets are read
                // through an AssetFileDescriptor under the playlist folder, and other rows by
                // address.
                AudioItem item = mGettingTrackInfoItem;

                if (item != null) {
                    // Start a pending task to get the track info.
                    if (item.type.isLiveStream()) {
                        // A null address also fails isNewBadUrl, so it shows empty info rather
                        // than starting a fetch.
                        if (isNewBadUrl(item.uri)) {
                            mGettingTrackInfoItem = item;
                            MetadataCallback callback = new MetadataCallback(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            mPendingTask = task;
                            // mPendingTask lets the progress dialog's cancel listener and
                            // onDestroy stop this task.
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        mGettingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            mPendingTask = task;

                            try {
                                final String pathToTrack = item.uri;
                                // A restored dialog can be prepared before the playlist has
                                // loaded again; the uri is then taken without a folder.
                                String folder = mPlaylist != null ? mPlaylist.folder : null;
                                String trackPath;

                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    trackPath = folder + "/" + pathToTrack;
                                } else {
                                    trackPath = pathToTrack;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                mPendingTask = null;
                                mGettingTrackInfoItem = null;

                                if (mHandler != null) {
                                    mHandler.post(new OpenFailureRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            mPendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (mHandler != null) {
                    // A progress dialog without a row posts NoPendingItemRunnable to the main
                    // thread.
                    mHandler.post(new NoPendingItemRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * True for a non-null address that differs from mLastBad7Html; while that field is null, every
     * non-null address counts.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(mLastBad7Html);
    }

    /**
     * Storage-permission answers for set-as requests: a grant continues with the remembered row
     * and the type chosen by request code, and either way the pending request is cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // An empty result array, which the platform gives when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(mItemToSet, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(mItemToSet, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(mItemToSet, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every answer, granted or not, so a stale row can't be used by a later
        // request.
        mRequestCode = -1;
        mItemToSet = -1;
    }

    /**
     * Remembers the request, explains it in a dialog, and on OK opens the system settings screen
     * for this package; onActivityResult continues from there. Cancel, any other button or
     * dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemToSet) {
        mRequestCode = requestCode;
        mItemToSet = itemToSet;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the settings entry of this one app instead
                                // of the full list.
                                intent.setData(Uri.parse("package:com.norbelix.WAMA"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mRequestCode = -1;
                                mItemToSet = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mRequestCode = -1;
                        mItemToSet = -1;
                    }
                });
    }

    /**
     * Second step after the write-settings check: setting a sound also needs
     * WRITE_EXTERNAL_STORAGE. Without it, the permission is requested, after an explanation dialog
     * when the platform says one should be shown, and onRequestPermissionsResult finishes the job;
     * with it, startSetRingtone runs at once and the pending request is cleared.
     */
    private void setAsWithPermission(int requestCode, int itemToSet) {
        mRequestCode = requestCode;
        mItemToSet = itemToSet;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // mRequestCode was set at the top of this method, so it is
                                        // the same code the result handler will switch on.
                                        ActivityCompat.requestPermissions(
                                                Audio558736.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        mRequestCode = -1;
                                        mItemToSet = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mRequestCode = -1;
                                mItemToSet = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes outside 1 to 3 start nothing but still clear the pending request
            // below.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    startSetRingtone(itemToSet, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    startSetRingtone(itemToSet, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM_SOUND:
                    startSetRingtone(itemToSet, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            mRequestCode = -1;
            mItemToSet = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or a touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder prompt = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);

        // Cancel button
        prompt.setNegativeButton(android.R.string.cancel, onClickListener);
        prompt.setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * False without a bound cache service or a non-empty file name; otherwise checks that a file
     * exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return mCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(mCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with storage and playback. For each row with an entry: a downloaded
     * entry whose file is gone, or whose storage is unavailable, loses its persisted flag; a
     * DOWNLOADED state is confirmed as persisted or reset to NONE; QUEUED rows are queued again
     * when downloads are allowed; stale PLAYING or STREAMING rows become STOPPED. The service's
     * current row mirrors its state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio558736 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            // Bring the cache states in line with the playlist and the
            // audio service.
            Playlist playlist = activity.mPlaylist;
            boolean somethingChanged = false;

            // Without a playlist or cache service nothing is checked and false is returned, so the
            // list isn't redrawn.
            if (playlist != null && activity.mCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only media still counts, since cached files only need to be found here, not
                // written.
                boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean downloadAllowed = CacheFlags.isDownloadAllowed();

                // With the service bound, playback states are reconciled too; without it only the
                // download checks in the else branch run.
                if (activity.mAudioService != null) {
                    boolean playingThisPlaylist = activity.mPlaylist.isSamePlaylist(
                            activity.mAudioService.getPlaylist());
                    AudioItem currentItem;

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its item, and playingThisPlaylist is false, so no row takes the
                    // service's state.
                    if (playingThisPlaylist) {
                        currentItem = activity.mAudioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.mPlaylist.size();

                    // isCancelled is checked for each row, so cancel(true) in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem;

                        // Addresses are compared after normalizeUri and ignoring case; a null
                        // address on either side means the row isn't current.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            isCurrentItem = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrentItem = false;
                        }

                        if (activity.mCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.mCacheService.getItem(uri);

                            // A persisted entry is only demoted when its file is missing; a
                            // DOWNLOADED state is either confirmed as persisted or reset to NONE,
                            // and that second path always counts as a change.
                            if (cacheItem.downloaded) {
                                if (!(mediaAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.mCacheService.setItemPersisted(uri, false);
                                    somethingChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // Make sure that the downloaded file still exists.
                                if (mediaAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.mCacheService.setItemPersisted(uri, true);
                                } else {
                                    activity.mCacheService.setState(uri, CacheItem.State.NONE);
                                }

                                somethingChanged = true;
                            }

                            CacheItem.State state = cacheItem.state;

                            // Queuing again doesn't count as a change, so on its own it doesn't
                            // redraw the list.
                            if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.mCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                // A row still marked PLAYING or STREAMING that isn't the service's
                                // current row of this playlist is set to STOPPED.
                                activity.mCacheService.setState(uri, CacheItem.State.STOPPED);
                                somethingChanged = true;
                            }
                        }

                        // Mirror the audio service's state on the current item.
                        if (playingThisPlaylist && isCurrentItem) {
                            CacheItem.State playState;

                            // Playing rows become STREAMING or PLAYING depending on the service,
                            // paused ones PAUSED.
                            if (activity.mAudioService.isPlaying()) {
                                if (activity.mAudioService.isStreaming()) {
                                    playState = CacheItem.State.STREAMING;
                                } else {
                                    playState = CacheItem.State.PLAYING;
                                }
                            } else {
                                // A current row that is neither playing nor paused keeps its
                                // state, and continue moves on to the next row.
                                if (!activity.mAudioService.isPaused()) {
                                    continue;
                                }

                                playState = CacheItem.State.PAUSED;
                            }

                            activity.mCacheService.setState(uri, playState);
                            somethingChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the download states
                    // need checking.
                    int count = activity.mPlaylist.size();

                    // Download checks only: a persisted entry whose file is present, or an entry
                    // in any state other than DOWNLOADED, is skipped; every other entry is changed
                    // and counts.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (activity.mCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.mCacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                if (mediaAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.mCacheService.setItemPersisted(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }

                                if (mediaAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.mCacheService.setItemPersisted(uri, true);
                                } else {
                                    activity.mCacheService.setState(uri, CacheItem.State.NONE);
                                }
                            }

                            somethingChanged = true;
                        }
                    }
                }
            }

            return somethingChanged;
        }

        /**
         * Redraws the list only when a change was made, the task wasn't cancelled, and the
         * RecyclerView is still there.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single toast is created once and reused with
     * the new text.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        mToast.setText(text);
        mToast.show();
    }

    /**
     * Applies the mode to our playlist, shuffling it when turned on, then to the service's
     * playlist, stores it under PLAYLIST_MODE, redraws the indicator and shows the text when
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationText) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist otherPlaylist;

        if (mAudioService != null) {
            otherPlaylist = mAudioService.getPlaylist();
        } else {
            otherPlaylist = null;
        }

        // When the service holds the same object as mPlaylist, the mode and order are applied to
        // that object a second time.
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;

                // Reuse our shuffle order when it fits the service's playlist.
                if (mPlaylist != null
                        && mPlaylist.shuffleOrder != null
                        && (otherPlaylist.items == null
                        || otherPlaylist.items.size() == 0
                        || mPlaylist.shuffleOrder.size() == otherPlaylist.items.size())) {
                    // Example: our order of 10 entries is copied to a service playlist of 10
                    // items, or of none; against 12 items the service's playlist shuffles itself
                    // instead, so its order has its own length.
                    otherPlaylist.shuffleOrder = new ArrayList<>(mPlaylist.shuffleOrder);
                    copiedOrder = true;
                }

                if (!copiedOrder) {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Save the shuffle mode preference.
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                // Stored by enum name, which getShuffleMode reads back with valueOf.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (notificationText != null &&
                notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Applies the mode to the service and to our playlist, redraws the indicator, stores it under
     * REPEAT_MODE and shows the text when given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Save the repeat mode preference.
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (notificationText != null
                && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Redraws both indicators from the stored modes, not from the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shuffle on tints the current icon with the active color; off and any other mode restore the
     * plain shuffle icon with the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator;
        // Update the shuffle indicator.
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * All tracks shows the repeat icon in the active color, one track the repeat-one icon in the
     * active color, and off or any other mode the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator;

        // Update the indicator.
        repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeAttrs.resolveColor(
                                    this,
                                    R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            mActiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            mActiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            mAccentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop nulls it; without it
        // nothing is updated at all.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar == null)
            return;

        // Controls are enabled only while the service plays this activity's playlist; otherwise
        // everything shows the no-track state.
        if (mAudioService != null
                && isPlayingCurrentPlaylist()) {
            mSeekBar.setEnabled(true);

            if (mAudioService.isPrepared()) {
                int position;

                // The bar's range is the service's duration, in the same units as
                // getCurrentPosition, so positions map onto it directly.
                mSeekBar.setMax(mAudioService.getDuration());

                // The title is taken from the service only when none is shown yet or it reads
                // no_track, so a newer title from a broadcast isn't overwritten.
                if (mTrackTitleView == null
                        || mStatusText == null
                        || mStatusText.equals(getString(R.string.no_track))) {
                    // Set the current track title.
                    setTrackTitle(mAudioService.getNowPlayingText());
                }

                position = mAudioService.getCurrentPosition();

                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    mSeekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                position = mAudioService.getDuration();

                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }

                // See if you need to set up timed UI updates.
                if (mAudioService.isPlaying()) {
                    // Starts the once-a-second updater; it reposts itself for as long as the
                    // service keeps playing.
                    mSeekBar.postDelayed(mProgressUpdater, 1000L);
                }
            } else {
                mSeekBar.setProgress(0);
            }

            // The listener is replaced on each call; only user drags seek, and only while this
            // playlist is still the one playing, though the time text follows the drag either way.
            mSeekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            if (fromUser && mAudioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    mAudioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    });

            // Set the play and pause button status
            updatePlayPauseButtons(mAudioService.isPlaying());
        } else {
            // The disabled state also stops blinking, resets both times and redraws the list so no
            // row still looks active.
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);

            // Disable the pause button and enable the play button.
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Update any on-screen list.
            RecyclerView.Adapter adapter;

            adapter = mRecyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while playing this playlist, play otherwise,
     * so true for another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            if (playingCurrentPlaylist) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            if (playingCurrentPlaylist) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound service and a playlist that isSamePlaylist matches against the
     * service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (mAudioService != null
                && mPlaylist != null
                && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }

        return typeLabel;
    }

    /**
     * Moves our playlist's current index, then looks the row up through the adapter's playlist;
     * with a row and a service, hands the playlist over and sends PLAY for that index. If the
     * service isn't bound it binds with the same intent, so onServiceConnected refreshes the
     * controls; otherwise they are refreshed now.
     */
    private void playTrackAt(int index) {
        Intent intent;

        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter;
        AudioItem item;

        // No adapter or no row means nothing is sent to the service, though the index change above
        // stays.
        adapter = (PlaylistAdapter) mRecyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        } else {
            item = null;
        }

        if (item != null &&
                mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
            mAudioService.setRestoreState(false);
            intent = new Intent(
                    mAudioService.getPlayAction(),
                    null,
                    this,
                    mAudioService.getClass());
            intent.putExtra(
                    "com.norbelix.WAMA.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            mTrackTitleView = null;

            if (!mServiceBound) {
                mBindRequested = true;
                bindService(
                        intent,
                        mAudioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Resets the bar and the current time to zero, looking the seek bar up again when onStop has
     * nulled it.
     */
    private void resetProgress() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Reacts to service broadcasts only while the service plays this playlist: state changes set
     * buttons, blinking and title and redraw the list, position changes move the bar, text changes
     * set the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore messages that don't involve the current playlist.
                return;
            }

            if ("com.norbelix.WAMA.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent
                        .getStringExtra("com.norbelix.WAMA.extra.STATE");

                // Enum.valueOf throws for a null or unknown state string in the extra.
                switch (AudioService.State.valueOf(stateText)) {
                    case Preparing:
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the no_track
                        // string.
                        if (mStatusText != null
                                && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Refresh any visible list items.
                RecyclerView.Adapter adapter;
                adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norbelix.WAMA.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (mSeekBar != null) {
                    int position;
                    position = intent.getIntExtra(
                            "com.norbelix.WAMA.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter
                            .format(position));
                }
            } else if ("com.norbelix.WAMA.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title;
                title = intent
                        .getStringExtra("com.norbelix.WAMA.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped, a new text is
                // blanked unless the title already reads no_track.
                if (title == null
                        || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (mAudioService != null
                        && mAudioService.getState() == AudioService.State.Stopped
                        && mStatusText != null
                        && !mStatusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.norbelix.WAMA.broadcast.ERROR".equals(action)) {
                String message;
                message = intent
                        .getStringExtra("com.norbelix.WAMA.extra.ERROR_MESSAGE");

                // A null error message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Builds "title (song, station, artist)" from whichever details are present, adds the address
     * for remote rows, falls back to the address alone when there is no title, and wraps the
     * result in the listening_to string. Example: title "Morning", song "Intro" and artist "Band"
     * give "Morning (Intro, Band)"; a remote row adds a space and its uri.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String songName = item.songName;
                String stationName = item.stationName;
                String artistName = item.artistName;
                boolean hasSong = songName != null && songName.length() > 0;
                boolean hasStation = stationName != null && stationName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;

                // Append the available details in parentheses.
                if (hasSong
                        || hasStation
                        || hasArtist) {
                    // Details are joined with ", " in the fixed order song, station, artist,
                    // skipping any that are missing.
                    String details = title + " (";

                    if (hasSong) {
                        details += songName;

                        if (hasStation) {
                            details += ", " + stationName;
                        }

                        if (hasArtist) {
                            details += ", " + artistName;
                        }
                    } else if (hasStation) {
                        details += stationName;

                        if (hasArtist) {
                            details += ", " + artistName;
                        }
                    } else if (hasArtist) {
                        details += artistName;
                    }

                    title = details + ")";
                }

                // Only remote rows show their address, since a local path carries no use when
                // shared.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // With no title the address alone is used; with neither, the listening_to string
                // gets empty text.
                text = item.uri;
            }
        }

        // Always returns the listening_to string, even for a null row.
        return getString(R.string.listening_to, text);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when the playlists differ.
     */
    private void mergePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();
                boolean samePlaylist = true;

                // The two count as the same when they are one object or every listed field
                // matches; a null mPlaylist counts as different.
                if (mPlaylist != servicePlaylist) {
                    if (mPlaylist != null) {
                        if (!EqualsUtil.areEqual(servicePlaylist.title, mPlaylist.title)
                                || !EqualsUtil.areEqual(servicePlaylist.id, mPlaylist.id)
                                || !EqualsUtil.areEqual(servicePlaylist.source, mPlaylist.source)
                                || !EqualsUtil.areEqual(servicePlaylist.folder, mPlaylist.folder)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleMode, mPlaylist.shuffleMode)
                                || !EqualsUtil.areEqual(servicePlaylist.type, mPlaylist.type)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, mPlaylist.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.activityClassName, mPlaylist.activityClassName)
                                || !EqualsUtil.areEqual(servicePlaylist.items, mPlaylist.items)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleOrder, mPlaylist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                if (!samePlaylist) {
                    // A service playlist that isSamePlaylist doesn't accept is left untouched, and
                    // the method returns before handing anything over.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int selectedPosition = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched for in the new playlist.
                    if (selectedPosition == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(selectedPosition),
                            mAudioService.getCurrentItem())) {
                        AudioItem selectedItem = mAudioService.getCurrentItem();
                        selectedPosition = -1;

                        if (selectedItem != null) {
                            // Try to match the item itself.
                            if (playlist.items != null) {
                                int n = playlist.items.size();

                                for (int i = 0; i < n; i++) {
                                    // First by equals, then by address ignoring case; e.g. an item
                                    // at index 4 in the service that moved to index 2 after a
                                    // reload is found at 2.
                                    if (selectedItem.equals(playlist.items.get(i))) {
                                        selectedPosition = i;
                                        break;
                                    }
                                }
                            }

                            // Try to match by address.
                            if (selectedPosition == -1) {
                                String address = selectedItem.uri;

                                if (playlist.items != null && address != null) {
                                    int n = playlist.items.size();

                                    for (int i = 0; i < n; i++) {
                                        if (address.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            selectedPosition = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A position not found stays -1 and leaves the new playlist's current index as
                    // it was.
                    if (playlist.isValidIndex(selectedPosition)) {
                        playlist.setCurrentIndex(selectedPosition);
                    }
                }

                // The service's player state is copied into the playlist, and savePlaybackState
                // later stores it by name.
                playlist.playerState = mAudioService.getState();
            }

            // Reached also when the service has no playlist, in which case the new one is handed
            // over unchanged.
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    /**
     * Handles playlist manager results: LOADED and EXPANDED replace mPlaylist with the manager's
     * current playlist, apply the stored modes, merge it into the service and refresh the list;
     * LOADED also saves it and refreshes the controls. NOT_LOADED starts an expansion; ERROR stops
     * the animation only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();

            if ("com.norbelix.WAMA.Audio558736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingCurrentPlaylist = true;

                // Evaluated before mPlaylist is replaced; && binds tighter than ||, so it is true
                // when the service exists and either has no playlist or one that isSamePlaylist
                // matches ours.
                if (mAudioService == null
                        || mAudioService.getPlaylist() != null
                        && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)) {
                    playingCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through the same static slot that
                // expandPlaylist and savePlaylist write to.
                Playlist newPlaylist = Audio558736_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;

                    // The saved playlist doesn't know the current modes.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    mergePlaylist(mPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Saving right after loading writes the playlist back with the modes and
                    // current index just applied.
                    savePlaylist();

                    // When the service was on our old playlist it is switched to the new object,
                    // so later index changes reach it.
                    if (playingCurrentPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }

                    updateControls();

                    if (mAudioService != null
                            && isPlayingCurrentPlaylist()
                            && mAudioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.norbelix.WAMA.Audio558736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was loaded. Expand it again.
                expandPlaylist();
            } else if ("com.norbelix.WAMA.Audio558736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = true;

                if (mAudioService == null
                        || mAudioService.getPlaylist() != null
                        && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)) {
                    playingCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio558736_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    mPlaylist = expandedPlaylist;

                    // The expanded playlist doesn't know the current modes.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    mergePlaylist(mPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (playingCurrentPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }

                // The animation stops even when the manager provided no playlist.
                stopRefreshAnimation();
            } else if ("com.norbelix.WAMA.Audio558736.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.norbelix.WAMA.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // Enum.valueOf throws for a status name that PlaylistStatus doesn't define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Only a failed or cancelled expansion stops the refresh animation. Load and
                    // save errors are ignored here.
                    switch (status) {
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.norbelix.WAMA.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norbelix.WAMA.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Posts the blink runnable once after the interval and marks it running, so repeated calls
     * don't stack posts.
     */
    private void startBlinking() {
        if (mBlinker != null) {
            if (!mBlinker.running) {
                mBlinker.handler.postDelayed(mBlinker.runnable, mBlinker.interval);
                mBlinker.running = true;
            }
        }
    }

    /**
     * Needs the time view: with it, pending blink posts are removed and the time is left visible;
     * without it the method returns with no changes.
     */
    private void stopBlinking() {
        if (mBlinker != null &&
                mCurrentTimeView != null) {
            mBlinker.handler.removeCallbacks(mBlinker.runnable);
            mBlinker.running = false;
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
