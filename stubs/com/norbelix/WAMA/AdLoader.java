package com.norbelix.WAMA;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ad and leaves the ad
 * layout empty.
 */
final class AdLoader {
    static void loadAd(Activity activity, LinearLayout layout) {
    }

    static void restart() {
    }
}
