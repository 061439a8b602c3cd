/*
 * Turns a duration in milliseconds into a clock-style string, dropping any part of a second.
 */
package com.norbelix.WAMA;

import java.util.Locale;

final class TimeFormatter {
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example, 65000 gives "1:05" and
     * 3723000 gives "1:02:03".
     */
    static String format(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        // The % 60 keeps only the minutes within the hour: 3723 s gives 62 minutes, then 2.
        long minutes = seconds / 60 % 60;

        seconds %= 60;

        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
