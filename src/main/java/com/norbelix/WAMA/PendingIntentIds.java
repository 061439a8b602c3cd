/*
 * Hands out increasing request codes from one shared counter; synchronized, so concurrent callers
 * never get the same code.
 */
package com.norbelix.WAMA;

/**
 * Request codes for PendingIntents, so intents that differ only in their extras don't replace
 * each other.
 */
final class PendingIntentIds {
    /**
     * The first call returns 1000, the next 1001.
     */
    private static int next = 1000;

    static synchronized int next() {
        return next++;
    }
}
