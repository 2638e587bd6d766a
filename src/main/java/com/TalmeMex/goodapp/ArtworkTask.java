/*
 * Opens a remote URL with MediaMetadataRetriever in doInBackground and reads its tags with the
 * shared readTags helper, then passes the result to the callback in onPostExecute; any
 * RuntimeException while opening or reading yields null.
 */
package com.TalmeMex.goodapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote file by its URL.
 */
public class ArtworkTask extends MetadataTask<String, TrackInfo> {

    private final MetadataCallback callback;

    public ArtworkTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released on both the success and the failure path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onMetadata(info);
    }
}
