/*
 * Receives a file name with its new cache item status on each change.
 */
package com.norbelix.WAMA;

public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.Status status);
}
