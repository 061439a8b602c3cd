/*
 * Both methods return a constant true, with no state or configuration behind them.
 */
package com.norbelix.WAMA;

/**
 * Switches for the audio cache. Both are on in this build.
 */
public final class CacheFlags {
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
