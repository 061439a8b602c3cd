/*
 * Runs on an AsyncTask worker: it builds the status page URL from the stream URL's host and port,
 * fetches the page, pulls out the first body with a regex and parses its comma-separated fields
 * into a TrackInfo, which PendingTask then delivers to the callback.
 */
package com.norbelix.WAMA;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast status page /7.html of a live stream's host and port. Its body holds
 * "current listeners,status,peak,max,unique listeners,bitrate,song title", and the song title may
 * contain commas. Any failure gives TrackInfo.empty().
 */
class MetadataFetchTask extends PendingTask<String> {
    /**
     * Case-insensitive and dot-all, so tags in any case and bodies spanning several lines match;
     * the lazy group stops at the first closing tag.
     */
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");

    MetadataFetchTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;

        try {
            URL stream = new URL(uris[0]);
            // getPort() is -1 when the stream URL names no port, and a URL built with -1 uses the
            // scheme's default port.
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // Shoutcast serves the status page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            InputStream in = connection.getInputStream();
            // The \A delimiter makes the whole response a single token; an empty response makes
            // next() throw NoSuchElementException, which the RuntimeException catch turns into
            // empty info.
            Matcher body = BODY.matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());

            if (!body.find()) {
                return TrackInfo.empty();
            }

            // The limit of 7 keeps commas inside the title: "3,1,10,100,5,128,Artist, Song" gives
            // fields[6] "Artist, Song". Fewer than seven fields, or a field that is not a number,
            // throws and ends in empty info.
            String[] fields = body.group(1).trim().split(",", 7);
            TrackInfo info = new TrackInfo(fields[6].trim());

            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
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
