/*
 * Dismisses the track info progress dialog, then tells the user in a long toast that the selected
 * item could not be got.
 */
package com.norbelix.WAMA;

import android.widget.Toast;

/**
 * Posted when the progress dialog is shown with no item to get the track info of.
 */
class NoPendingItemRunnable implements Runnable {
    private final Audio558736 activity;

    NoPendingItemRunnable(Audio558736 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio558736.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
    }
}
