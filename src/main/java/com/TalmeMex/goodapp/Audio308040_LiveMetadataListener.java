/*
 * Relays one item's live metadata lookup: success goes to the activity's showTrackInfo together
 * with the item, and errors are filtered by code before anything is stored in lastTrackInfoHtml.
 */
package com.TalmeMex.goodapp;

final class Audio308040_LiveMetadataListener implements LiveMetadataTask.ResultListener {
    final Audio308040 audio;
    final AudioItem item;

    Audio308040_LiveMetadataListener(Audio308040 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onTrackError(String uri, int code) {
        // Only codes -3 and -1 replace the stored uri; any other code keeps the previous value.
        if (code == -3 || code == -1) {
            audio.lastTrackInfoHtml = uri;
        }
    }
}
