/*
 * Describes one playlist track by its uri, texts and type, and sorts its uri into asset, remote
 * address or other, which AudioService uses to choose where a track plays from. Sameness comes in
 * two kinds: equals compares uri, title, description and type exactly, while isSame compares only
 * normalized uris and ignores case. The song, station and artist names are set after construction
 * and travel only through the parcel.
 */
package com.norbelix.WAMA;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. It is Parcelable because the screen keeps it in its saved instance
 * state and sends it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    /**
     * isDownloadable calls a method on it, so an item meant for that check needs a type.
     */
    public Type type;
    public String songName;
    public String stationName;
    public String artistName;

    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track-types array entry: "live_stream" in any case is a live stream, anything
         * else a file.
         */
        public static Type fromString(String s) {
            // Example: "LIVE_STREAM" and "Live_Stream" give LIVE_STREAM, while null, "" and
            // "stream" give FILE.
            return "live_stream".equalsIgnoreCase(s) ? LIVE_STREAM : FILE;
        }
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item with no uri, which matches no row.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://host/a/" and "http://host/a" are one
     * track. Null gives "".
     */
    public static String normalizeUri(String uri) {
        String s = uri == null ? "" : uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * True when both items are the same object or point at the same track by normalized uri,
     * ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // && binds tighter than ||, so a == b decides first. Two nulls therefore count as the
        // same, and an item with a null uri matches only itself.
        return a == b || a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * A uri without a scheme names a file in the app's assets, relative to the playlist folder.
     */
    public boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    public boolean isRemote() {
        String s = uri == null ? "" : uri.toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    public boolean isDownloadable() {
        // A live stream is remote but not downloadable, and an asset or local uri is never
        // downloadable.
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;

        AudioItem other = (AudioItem) o;
        // songName, stationName and artistName are left out of equals and hashCode, so items that
        // differ only there are equal.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel's seven positions. type travels by its constant
        // name, so a renamed constant cannot be read back.
        out.writeStringArray(new String[]{uri, title, description, type.name(), songName, stationName, artistName});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // Type.valueOf throws IllegalArgumentException for a name that no constant has.
            AudioItem item = new AudioItem(s[0], s[1], s[2], Type.valueOf(s[3]));
            item.songName = s[4];
            item.stationName = s[5];
            item.artistName = s[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
