package com.TalmeMex.goodapp;

/**
 * Result of an AssetMetadataTask or ArtworkTask, delivered once on the UI thread.
 */
public interface MetadataCallback {
    /** info is null when nothing could be read. */
    void onMetadata(TrackInfo info);
}
