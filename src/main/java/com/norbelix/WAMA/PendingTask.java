/*
 * Generic base whose subclasses fetch a TrackInfo in doInBackground from parameters of type P;
 * onPostExecute forwards the result to the callback given at construction.
 */
package com.norbelix.WAMA;

import android.os.AsyncTask;

/**
 * Base of the track info tasks. The result goes to the callback on the main thread; a cancelled
 * task reports nothing, because AsyncTask then skips onPostExecute.
 */
abstract class PendingTask<P> extends AsyncTask<P, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    PendingTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
