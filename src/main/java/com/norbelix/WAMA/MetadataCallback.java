/*
 * Wraps the track info callback so that a failed status page fetch also records the item's uri on
 * the activity before the info is passed on unchanged.
 */
package com.norbelix.WAMA;

/**
 * Empty info means the stream's status page failed: its uri is remembered in mLastBad7Html so
 * the page is not fetched again for it.
 */
class MetadataCallback extends TrackInfoCallback {
    MetadataCallback(Audio558736 activity, AudioItem item) {
        super(activity, item);
    }

    @Override
    void onTrackInfo(TrackInfo trackInfo) {
        if (trackInfo == TrackInfo.empty()) {
            activity.mLastBad7Html = item.uri;
        }
        super.onTrackInfo(trackInfo);
    }
}
