package com.TalmeMex.goodapp;

// Listener for a track info lookup.
final class Audio308042$16 implements TrackInfoLoader.ResultListener {
    /**
     * Passes results for one item back to the outer object.
     */
    final Audio308042 outer;
    final AudioItem item;

    Audio308042$16(Audio308042 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio308042.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onResponse(String html, int code) {
        // Only codes -3 and -1 keep the html; every other code is ignored.
        if (code == -3 || code == -1) {
            this.outer.lastHtml = html;
        }
    }
}
