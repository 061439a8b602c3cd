/*
 * Runs a file deletion on an AsyncTask worker and hands the result of File.delete to a callback on
 * the main thread.
 */
package com.norbelix.WAMA;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given, off the main thread, and tells its callback whether
 * it did.
 */
public class DownloadTask extends AsyncTask<String, Void, Boolean> {
    private final DownloadCallback callback;

    public DownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }

    public interface DownloadCallback {
        void onComplete(boolean success);
    }
}
