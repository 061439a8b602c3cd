/*
 * Background task that turns an asset's embedded audio metadata into a TrackInfo for the
 * TrackInfoCallback handed to the PendingTask base.
 */
package com.norbelix.WAMA;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title, artist and bitrate through its AssetFileDescriptor, which it closes.
 * An asset without title and artist gives TrackInfo.empty().
 */
class AssetInfoTask extends PendingTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used.
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length are needed because an asset's descriptor can point into the
            // packed APK rather than at a whole file of its own.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            if (title == null && artist == null) {
                return TrackInfo.empty();
            }

            // For example, "Artist - Song"; either part alone when the other is missing.
            TrackInfo info = new TrackInfo(artist == null ? title
                    : title == null ? artist : artist + " - " + title);

            info.status = 1;
            // The bitrate key is in bits per second, so "128000" becomes 128 and a missing value
            // gives 0. A value that is not a number makes parseInt throw NumberFormatException,
            // which the catch below turns into TrackInfo.empty().
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return info;
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // Runs on every path, the early empty return included, so neither the retriever nor
            // the descriptor stays open.
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
