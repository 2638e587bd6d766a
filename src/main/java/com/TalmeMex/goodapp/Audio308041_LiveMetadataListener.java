/*
 * Relays one item's live metadata lookup: success goes to the activity's showTrackInfoDialog
 * together with the item, and errors are filtered by code before their uri is stored in lastHtml.
 */
package com.TalmeMex.goodapp;

final class Audio308041_LiveMetadataListener implements LiveMetadataTask.ResultListener {
    final AudioItem item;
    final Audio308041 audio;

    Audio308041_LiveMetadataListener(Audio308041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata track) {
        audio.showTrackInfoDialog(item, track);
    }

    @Override
    public final void onTrackError(String uri, int code) {
        // Only codes -3 and -1 replace the stored uri; any other code keeps the previous value.
        if (code == -3 || code == -1) {
            audio.lastHtml = uri;
        }
    }
}
