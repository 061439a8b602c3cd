/*
 * Plays the tracks of the held Playlist in answer to start intents (play, pause, stop, previous,
 * next) and through a bound AudioServiceBinder. A play request for a playlist it does not hold
 * fires the caller's load PendingIntent and parks the service in the static waiting slot.
 * onPlaylistLoaded or onPlaylistExpanded then hands the matching playlist over on the main thread.
 * Each track gets a fresh MediaPlayer that is prepared asynchronously; onPrepared seeks and starts
 * it, and completion moves the playlist on. Positions are kept per uri in AudioCacheService's
 * audio_cache.dat map.
 */
package com.norbelix.WAMA;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the held playlist with one MediaPlayer and reports each change as a local broadcast. A
 * player exists exactly while the state is not Stopped.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * STATE_CHANGED broadcasts carry name(), so receivers depend on these names.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The service that sent a playlist load intent and waits for that playlist. The playlist
     * manager reads it on its worker thread.
     */
    private static volatile AudioService waiting;

    /**
     * Where the next track starts while the restore flag is set. Otherwise a track starts at the
     * position stored for it in the audio cache.
     */
    public int startPosition;

    /**
     * Stays set until setRestoreState(false), so every track prepared in the meantime starts at
     * startPosition.
     */
    private boolean restoreState;
    private Playlist playlist;
    private AudioItem item;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True only while the current player reads straight from the uri, not from an asset or a
     * cached file; release() clears it.
     */
    private boolean streaming;
    /**
     * Together with pendingIndex, this is the request that handOver completes; both are read only
     * while waiting is this service.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Created in onCreate on the main thread, so whatever is posted to it runs there.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Runs on the playlist manager's thread, so the waiting service plays on its own.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = waiting;

        // Only the playlist with the awaited id is taken, and an unrelated load leaves the service
        // waiting. Clearing waiting first means a second notice for the same id is ignored.
        if (service != null && service.pendingPlaylistId.equals(playlist.id)) {
            waiting = null;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlist = playlist;
                    service.play(service.pendingIndex);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            // -1 when absent; for a playlist already held, that means its current track.
            int index = intent.getIntExtra("com.norbelix.WAMA.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.norbelix.WAMA.extra.PLAYLIST_ID");

            // A first or different playlist has to be loaded elsewhere before anything plays, so
            // the request is stored instead of played.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                PendingIntent loadIntent = intent.getParcelableExtra(
                        "com.norbelix.WAMA.extra.PLAYLIST_LOAD_INTENT");
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                waiting = this;

                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no load will answer, so the slot is freed
                    // and the request dropped.
                    waiting = null;
                }
            } else if (playlist != null) {
                if (index < 0) {
                    index = playlist.getCurrentIndex();
                }

                // Play on the track already loaded resumes it; any other track starts afresh.
                if (state == State.Stopped || !AudioItem.isSame(item, playlist.getItem(index))) {
                    play(index);
                } else if (state == State.Paused) {
                    player.start();
                    setState(State.Playing);
                }
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                // Stored on pause, so the next play of this track resumes here, even in a later
                // process.
                storePosition(player.getCurrentPosition());
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous() and next() move the playlist's current index, and a false result leaves
            // playback as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }

        // The service is not recreated after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the static slot, so the playlist manager never posts to a destroyed service.
        if (waiting == this) {
            waiting = null;
        }

        release();
        super.onDestroy();
    }

    /**
     * An asset plays from the app's assets, a remote track from its cached file when the audio
     * cache has one, and anything else is streamed from its uri.
     */
    private void play(int index) {
        AudioItem next = playlist.getItem(index);

        // When the playlist has no item at that index nothing changes, not even the current
        // player.
        if (next == null) {
            return;
        }

        // The outgoing track's position is stored before release, because getCurrentPosition needs
        // the old player and gives -1 once it is gone.
        storePosition(getCurrentPosition());
        release();
        item = next;
        // Keeps the playlist in step when the index came from an intent rather than from
        // previous() or next().
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // May be null before the cache map is loaded, and then every remote track streams.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");

        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", and an empty folder uses the uri as it is.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken what it needs, so the descriptor is closed
                // straight away.
                afd.close();
            } else if (map != null && map.isCached(item.uri)) {
                player.setDataSource(map.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // fail() releases the player that was only half set up and broadcasts the error.
            fail();
            return;
        }

        // The broadcasts go out before prepareAsync, so listeners see Preparing and the new title
        // while the track loads.
        setState(State.Preparing);
        send(new Intent("com.norbelix.WAMA.broadcast.TRACK_CHANGED"));
        send(new Intent("com.norbelix.WAMA.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.norbelix.WAMA.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Returns at once; onPrepared or onError follows later on the main thread.
        player.prepareAsync();
    }

    private void stop() {
        storePosition(getCurrentPosition());
        release();
        setState(State.Stopped);
        // stopSelf ends the started service, but a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }

        streaming = false;
    }

    /**
     * Live streams keep no position. A negative position means there is none to keep. The cache
     * service writes the changed map to audio_cache.dat, so the position outlives the process.
     */
    private void storePosition(int position) {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");

        // Example: pausing a file track at 65000 ms stores 65000 for its uri and asks for another
        // save of the cache file.
        if (map != null && position >= 0 && !item.type.isLiveStream()) {
            map.setPosition(item.uri, position);
            startService(new Intent("com.norbelix.WAMA.AudioCache.action.SAVE_CACHE", null, this,
                    AudioCacheService.class));
        }
    }

    private void fail() {
        release();
        setState(State.Stopped);
        // The message names the track through getNowPlayingText, that is by its title or, without
        // one, by its uri.
        send(new Intent("com.norbelix.WAMA.broadcast.ERROR").putExtra(
                "com.norbelix.WAMA.extra.ERROR_MESSAGE", getString(R.string.unable_to_open_track, getNowPlayingText())));
    }

    private void setState(State newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }

        send(new Intent("com.norbelix.WAMA.broadcast.STATE_CHANGED")
                .putExtra("com.norbelix.WAMA.extra.STATE", newState.name()));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // Example: with restoreState false and 30000 stored for the uri, playback resumes at 30 s.
        // With no map or nothing stored it starts at 0, and 0 causes no seek.
        int position = restoreState ? startPosition
                : map != null ? map.getPosition(item.uri) : 0;

        if (position > 0) {
            mp.seekTo(position);
        }

        mp.start();
        setState(State.Playing);
    }

    /**
     * A finished track is stored as played from the start again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        storePosition(0);
        // Released before moving on, so that play() and stop() find no prepared player and store
        // no second position over the 0.
        release();

        if (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRestoreState(boolean restoreState) {
        this.restoreState = restoreState;
    }

    public boolean isPrepared() {
        // Preparing is left out, because a player that is still preparing must not be asked for
        // its duration or position.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        if (item == null) {
            return getString(R.string.no_track);
        }

        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player actually lands
            // on.
            send(new Intent("com.norbelix.WAMA.broadcast.POSITION_CHANGED")
                    .putExtra("com.norbelix.WAMA.extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored while no playlist is held, and until then the getters below answer SEQUENTIAL
        // and OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * These are public and not final, so a subclass can override them and so change the actions
     * that onStartCommand accepts.
     */
    public String getPlayAction() {
        return "com.norbelix.WAMA.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.norbelix.WAMA.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.norbelix.WAMA.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.norbelix.WAMA.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.norbelix.WAMA.audio.action.NEXT";
    }
}
