/*
 * Runs as an IntentService, so requests are handled one after another on a single worker thread,
 * while onStartCommand runs on the main thread. A download request opens the URL with the given
 * Accept header, rejects a non-200 response or a listed MIME type, streams the body to the file
 * and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The cancelled set is
 * the only state the two threads share: a CANCEL intent adds its URI on arrival and removes it
 * when its own turn on the worker comes.
 */
package com.norbelix.WAMA;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and answers with local broadcasts that
 * carry the request's extras. A CANCEL is seen in onStartCommand, so it reaches the download that
 * runs on the worker thread and any download of that URI queued before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Synchronized because onStartCommand adds to it on the main thread while the worker reads it
     * and removes from it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.norbelix.WAMA.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The URI is recorded here and not in onHandleIntent, because the worker is busy with
            // the running download and would only see the cancel after that download ends.
            cancelled.add(intent.getStringExtra("com.norbelix.WAMA.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.norbelix.WAMA.extra.FROM_URI");
        if ("com.norbelix.WAMA.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download this cancel could reach has ended by now.
            cancelled.remove(fromUri);
            return;
        }
        // An I/O failure or a cancel deletes this file, so a partial file is not kept.
        File file = new File(intent.getStringExtra("com.norbelix.WAMA.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.norbelix.WAMA.extra.ACCEPT_HEADER"));
            // A non-200 status becomes an IOException such as "404 Not Found", which the catch
            // turns into an ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norbelix.WAMA.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // DOWNLOADING is sent only after the status and content type checks have passed.
            send(new Intent("com.norbelix.WAMA.FileDownloader.broadcast.DOWNLOADING"), intent);
            // getContentLength is -1 when the server gives no length, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            // n keeps the last read result, which tells after the loop why it stopped.
            int n = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel check comes before each read, so a cancel takes effect once the read
                // in progress returns.
                while (!cancelled.contains(fromUri) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second, so the notification is not flooded.
                    if (SystemClock.elapsedRealtime() - reported >= 500) {
                        // reported starts at 0, so the first chunk is reported once the clock
                        // shows at least 500 ms; after that, reports come at least 500 ms apart.
                        reported = SystemClock.elapsedRealtime();
                        send(new Intent("com.norbelix.WAMA.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.norbelix.WAMA.extra.PROGRESS_BYTES", done)
                                .putExtra("com.norbelix.WAMA.extra.TOTAL_BYTES", total), intent);
                    }
                }
            }
            // The loop ends with n == -1 only at the end of the stream; any other value means the
            // cancel check stopped it, including 0 when no chunk was read.
            if (n != -1) {
                file.delete();
                send(new Intent("com.norbelix.WAMA.FileDownloader.broadcast.CANCELLED"), intent);
            } else {
                send(new Intent("com.norbelix.WAMA.FileDownloader.broadcast.DOWNLOADED"), intent);
            }
        } catch (IOException e) {
            file.delete();
            // The message may be null for an exception that carries none.
            send(new Intent("com.norbelix.WAMA.FileDownloader.broadcast.ERROR")
                    .putExtra("com.norbelix.WAMA.extra.ERROR_MESSAGE", e.getMessage()), intent);
        } finally {
            // Disconnecting in finally releases the connection on every path, including errors and
            // cancels.
            if (connection != null) connection.disconnect();
        }
    }

    private void send(Intent reply, Intent request) {
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every reply carries all the extras of its request, so a receiver can match it to the
        // download by FROM_URI or TO_PATH.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
