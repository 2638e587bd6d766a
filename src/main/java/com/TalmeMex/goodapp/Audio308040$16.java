package com.TalmeMex.goodapp;

final class Audio308040$16 implements LiveMetadataTask.ResultListener {
    final Audio308040 audio;
    final AudioItem item;

    Audio308040$16(Audio308040 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onTrackError(String html, int cache) {
        // Only response flags -3 and -1 replace the stored HTML; any other flag keeps the previous
        // value.
        if (cache == -3 || cache == -1) {
            audio.lastTrackInfoHtml = html;
        }
    }
}
