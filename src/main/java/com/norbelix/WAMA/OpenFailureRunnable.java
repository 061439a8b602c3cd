/*
 * Dismisses the track info progress dialog and shows a long toast naming the track whose file
 * could not be opened, its title formatted into the unable_to_open_track string.
 */
package com.norbelix.WAMA;

import android.widget.Toast;

/**
 * Posted when an item's file could not be opened for its track info.
 */
class OpenFailureRunnable implements Runnable {
    private final Audio558736 activity;
    private final AudioItem item;

    OpenFailureRunnable(Audio558736 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio558736.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, activity.getString(R.string.unable_to_open_track, item.title),
                Toast.LENGTH_LONG).show();
    }
}
