package com.TalmeMex.goodapp;

final class Audio308041$16 implements LiveMetadataTask.ResultListener {
    final AudioItem item;
    final Audio308041 audio;

    Audio308041$16(Audio308041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata track) {
        audio.showTrackInfoDialog(item, track);
    }

    @Override
    public final void onTrackError(String html, int flags) {
        // Only response flags -3 and -1 replace the stored HTML; any other flag keeps the previous
        // value.
        if (flags == -3 || flags == -1) {
            audio.lastHtml = html;
        }
    }
}
