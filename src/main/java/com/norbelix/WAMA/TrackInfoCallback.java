/*
 * Binds an activity to one audio item, so a result passed to onTrackInfo reaches showTrackInfo
 * with that item.
 */
package com.norbelix.WAMA;

/**
 * Hands a task's result for one item to the activity's track info dialog.
 */
class TrackInfoCallback {
    final Audio558736 activity;
    final AudioItem item;

    TrackInfoCallback(Audio558736 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onTrackInfo(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }
}
