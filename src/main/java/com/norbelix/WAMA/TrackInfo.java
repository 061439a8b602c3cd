/*
 * Holds track details whose counters callers fill in directly, with a now-playing text that is
 * never null; one shared instance stands for no data.
 */
package com.norbelix.WAMA;

/**
 * What is known of a track: a now-playing text and a Shoutcast server's status, listener counts
 * and bitrate. Only the instance returned by empty() means "nothing is known".
 */
class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String nowPlaying;

    TrackInfo(String nowPlaying) {
        // Null becomes an empty string, so getNowPlaying never returns null.
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    String getNowPlaying() {
        return nowPlaying;
    }
}
