/*
 * Forwards one item's live lookup outcome to outer: metadata goes to showTrackInfo together with
 * the item, and an error uri is stored in lastHtml only when it passes the code filter below.
 */
package com.TalmeMex.goodapp;

// Listener for a track info lookup.
final class Audio308042_LiveMetadataListener implements LiveMetadataTask.ResultListener {
    /**
     * Passes results for one item back to the outer object.
     */
    final Audio308042 outer;
    final AudioItem item;

    Audio308042_LiveMetadataListener(Audio308042 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onTrackError(String uri, int code) {
        // Only codes -3 and -1 keep the uri; every other code is ignored.
        if (code == -3 || code == -1) {
            this.outer.lastHtml = uri;
        }
    }
}
