/*
 * Describes one track's cache entry and the download statuses that move it between states; each
 * Status carries the State an item takes when that status is reported.
 */
package com.norbelix.WAMA;

import java.io.Serializable;

/**
 * One track's entry in an AudioCacheMap. fileName names its file in the cache directory, and
 * downloaded tells whether that file is complete.
 */
public class CacheItem implements Serializable {
    public boolean downloaded;
    public String fileName = "";
    public State state = State.NONE;
    int progress;
    int position;

    /**
     * A new item each time, so a caller that changes it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A download's progress as AudioCacheService reports it, with the state it gives the item.
     */
    public enum Status {
        READY(State.NONE), QUEUED(State.QUEUED), DOWNLOADING(State.DOWNLOADING), DOWNLOADED(State.DOWNLOADED),
        /**
         * CANCELLED and ERROR map back to NONE, as READY does, so an item whose download stopped
         * or failed shows no cache state.
         */
        CANCELLED(State.NONE), ERROR(State.NONE);

        final State state;

        Status(State state) {
            this.state = state;
        }
    }
}
