/*
 * Lets a caller ask whether the cache holds an entry for a source URI.
 */
package com.norbelix.WAMA;

public interface AudioCacheControl {
    boolean hasItem(String fromUri);
}
