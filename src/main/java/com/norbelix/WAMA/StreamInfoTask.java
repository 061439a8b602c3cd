/*
 * Opens the first URI, reads two response headers and builds a TrackInfo from them; any failure
 * becomes the shared empty instance.
 */
package com.norbelix.WAMA;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what a remote file's HTTP answer tells in its icy-name and icy-br headers. An answer
 * without them, or no answer, gives TrackInfo.empty().
 */
class StreamInfoTask extends PendingTask<String> {
    StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            // Both limits are in milliseconds, so a silent server costs at most 15 s to connect
            // and 15 s per read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Reading a header connects and fetches the response; only the headers are used, never
            // the body.
            String name = connection.getHeaderField("icy-name");
            String bitrate = connection.getHeaderField("icy-br");

            if (name == null && bitrate == null) {
                return TrackInfo.empty();
            }

            TrackInfo info = new TrackInfo(name);

            info.status = 1;
            // A non-numeric icy-br throws NumberFormatException, which the catch below turns into
            // the empty result; a padded value such as " 128 " parses to 128.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) : 0;
            return info;
        } catch (IOException | RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
