/*
 * Holds one playlist's metadata and tracks, a cursor on the current track, and the shuffle and
 * repeat modes that next and previous follow. Both turn the cursor into a playing-order position
 * (the index itself, or its place in shuffleOrder), step it, and let moveTo either wrap or refuse
 * at the ends. Expander builds a playlist from parallel arrays; Serializer writes one to JSON and
 * reads it back, after which the Serializer constructor turns the parsed JSON into a playlist.
 * Because the service shares these objects without locks, changes belong on the main thread, which
 * checkState enforces.
 */
package com.norbelix.WAMA;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a cursor on the current one. Next and previous follow the
 * shuffle order in SHUFFLE mode and obey the repeat mode.
 */
public class Playlist {
    public String id;
    public String title;
    public String source;
    public String folder = "";
    public String author;
    public String coverArt;
    public String description;
    public String language;
    public String activityClassName;
    public PlaylistType type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes giving the playing order in SHUFFLE mode; isShuffled rebuilds
     * it when its size stops matching the item count.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * May hold any value, since setCurrentIndex does not check it; getCurrentIndex turns an
     * out-of-range value into -1.
     */
    private int currentIndex;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { AUTOMATIC }

    /**
     * AUTOMATIC means the track ended by itself, MANUAL that the user asked for another one.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Used only by Expander.build, which fills the fields itself.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist the serializer has read. The file carries no shuffle or repeat mode.
     */
    public Playlist(Serializer serializer, Context context) {
        // Reads the JSON object that Serializer.read parsed; json stays null until a read has
        // parsed a file.
        JSONObject o = serializer.json;
        // optString with a null fallback turns a missing key into null; write leaves null fields
        // out, so they come back as null.
        id = o.optString("id", null);
        title = o.optString("title", null);
        source = o.optString("source", null);
        folder = o.optString("folder", "");
        author = o.optString("author", null);
        coverArt = o.optString("coverArt", null);
        description = o.optString("description", null);
        language = o.optString("language", null);
        activityClassName = o.optString("activityClassName", null);
        // The type is restored through valueOf, so the stored name must match a PlaylistType
        // constant.
        type = o.has("type") ? PlaylistType.valueOf(o.optString("type")) : null;
        JSONArray array = o.optJSONArray("items");

        // A missing items array leaves the playlist with no tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null), AudioItem.Type.fromString(item.optString("type"))));
        }
    }

    /**
     * True while the device has an active network connection: the playlist then goes through the
     * playlist manager. Offline the screen builds it from its resources.
     */
    public static boolean isExpandable(Context c) {
        ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network, which counts as not
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * Playlists are shared with the audio service without locks, so they may only be changed on
     * the main thread.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist changed off the main thread");
        }
    }

    public int size() {
        // A null item list counts as empty, so every index check then fails instead of throwing.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * A new playlist starts on its first track; -1 means there is none.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public String getTrackUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track and tells whether there is one to play. A track that ended by itself
     * is kept in ONE_TRACK mode; after the last track ALL_TRACKS wraps to the first and the other
     * modes end, leaving the cursor where it is.
     */
    public boolean next(AdvanceType how) {
        if (size() == 0) {
            return false;
        }

        // ONE_TRACK repeats only an automatic advance; a manual next in that mode still moves on.
        if (how == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }

        // Example, sequential with three tracks: index 1 steps to position 2; from index 2,
        // position 3 is past the end, so OFF and ONE_TRACK return false while ALL_TRACKS wraps to
        // 0.
        return moveTo(position() + 1);
    }

    /**
     * Moves to the track before; before the first track ALL_TRACKS wraps to the last one.
     */
    public boolean previous() {
        // From the first track, position -1 is out of range: with ALL_TRACKS and three tracks (-1
        // + 3) % 3 gives the last index, 2; otherwise it returns false and the cursor stays.
        return size() != 0 && moveTo(position() - 1);
    }

    public void shuffle() {
        // A fresh list each time, so an order handed out earlier is left as it was;
        // Collections.shuffle then permutes the indexes 0 to size - 1.
        shuffleOrder = new ArrayList<>();

        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }

        Collections.shuffle(shuffleOrder);
    }

    /**
     * A playlist switched to SHUFFLE without a fitting order is shuffled first.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }

        // A null order, or one whose size differs from the item count as after the items change,
        // is rebuilt here, which also changes the playing order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }

        return true;
    }

    /**
     * The current track's place in playing order.
     */
    private int position() {
        // In shuffle mode the position is where the current index sits in shuffleOrder: with order
        // [2, 0, 1] and current index 0 it is 1, so next plays index 1. With no valid current
        // index the position is -1, and next starts at position 0.
        return isShuffled() ? shuffleOrder.indexOf(getCurrentIndex()) : getCurrentIndex();
    }

    private boolean moveTo(int position) {
        int n = size();

        if (position < 0 || position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            // Adding n before the modulo keeps one step below zero in range: -1 becomes n - 1, and
            // n becomes 0.
            position = (position + n) % n;
        }

        // When shuffling, the position maps back to an item index through shuffleOrder.
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * Builds a playlist from track arrays matched by index. The playlist manager cancels it from
     * the main thread while it runs on the worker thread.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile, so a cancel set on the main thread is seen by the worker loop in addTracks
         * without locking.
         */
        public volatile State state = State.PENDING;
        public String id;
        public String title;
        public String author;
        public String coverArt;
        public String description;
        public String language;
        public String activityClassName;
        public PlaylistType type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Tracks collected so far; build copies them into the new playlist's own list.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Entry i of each array describes track i; a missing title, description or type is null,
         * and a null type makes a file.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a pending expander moves to RUNNING, so a cancel made before the first call is
            // not overwritten.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }

            // The files array sets the track count, and the cancel check between tracks stops
            // adding early, keeping the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromString(at(types, i))));
            }

            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.coverArt = coverArt;
            playlist.description = description;
            playlist.language = language;
            playlist.activityClassName = activityClassName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);

            // A cancelled expander still returns a playlist with the tracks it got, but its state
            // stays CANCELLED for the caller to see.
            if (!isCancelled()) {
                state = State.DONE;
            }

            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static String at(String[] array, int i) {
            // A shorter optional array yields null past its end: with three files and two titles,
            // track 2 has no title.
            return i < array.length ? array[i] : null;
        }
    }

    /**
     * The screen's builder. FROM_RESOURCES marks a playlist built from the track arrays at once;
     * otherwise the playlist is a shell for the playlist manager to expand.
     */
    public static class PlaylistExpander extends Expander {
        public enum ExpandState { NOT_EXPANDED, FROM_RESOURCES }

        public ExpandState expandState = ExpandState.NOT_EXPANDED;

        public PlaylistExpander(Context context) {
            super(null, null);
        }
    }

    /**
     * Saves a playlist as one JSON object stamped with the time of writing, and reads one back.
     * The playlist manager cancels a read by setting the state to CANCELLED.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set from another thread is seen by read.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch: set by write when it starts, or taken from the file by
         * read.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            // The stamp is taken before the JSON is built, so this field and the stored value
            // agree. Every item needs a non-null type, because its name is written.
            timestamp = System.currentTimeMillis();

            try {
                JSONArray array = new JSONArray();

                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }

                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file.
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("source", playlist.source).put("folder", playlist.folder)
                        .put("author", playlist.author).put("coverArt", playlist.coverArt)
                        .put("description", playlist.description).put("language", playlist.language)
                        .put("activityClassName", playlist.activityClassName)
                        .put("type", playlist.type != null ? playlist.type.name() : null).put("items", array);
                // Only the JSON text is written, as UTF-8 bytes with no length prefix, so read
                // takes the file's whole content.
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are wrapped so the caller handles a single exception type.
                throw new IOException(e);
            }
        }

        /**
         * Reads the app's private file; a missing file throws FileNotFoundException. A file that is
         * not a stamped playlist leaves the state FAILED, so it is expanded again.
         */
        public void read(Context context, String fileName) throws IOException {
            // A cancel made before the read starts skips the file and keeps the state CANCELLED.
            if (isCancelled()) {
                return;
            }

            state = State.RUNNING;

            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];

                // Copies the stream in 8 KB chunks until read returns -1 at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }

                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when the timestamp is missing or not a number, which sends the
                // file to the FAILED branch.
                timestamp = json.getLong("timestamp");

                // A cancel that arrives during the read keeps the state CANCELLED instead of DONE.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                // Malformed JSON is not thrown: the caller sees only the FAILED state.
                state = State.FAILED;
            } catch (IOException e) {
                // An I/O failure, including a missing file, both marks the state FAILED and
                // reaches the caller.
                state = State.FAILED;
                throw e;
            }
        }
    }
}
