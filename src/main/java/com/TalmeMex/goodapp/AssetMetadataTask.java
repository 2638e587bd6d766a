/*
 * Follows the same flow as the URL task, but is fed an asset's file descriptor together with its
 * start offset and length, so the retriever reads only that asset's byte range. The task owns the
 * descriptor: it is closed after reading whether or not the read succeeded, so the caller must not
 * reuse it.
 */
package com.TalmeMex.goodapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset, then closes its descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataCallback callback;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onMetadata(info);
    }
}
