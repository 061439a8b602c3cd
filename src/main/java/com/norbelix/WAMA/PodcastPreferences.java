/*
 * Answers the player type for a context, which here is a constant.
 */
package com.norbelix.WAMA;

import android.content.Context;

final class PodcastPreferences {
    /**
     * Streaming is the only player this app has.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
