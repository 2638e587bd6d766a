/*
 * Opens dialog 2 for an item without running a metadata lookup, leaving outer in the same state as
 * the metadata callback with a null result.
 */
package com.TalmeMex.goodapp;

final class Audio308042_TrackInfoWithoutMetadata implements Runnable {
    final Audio308042 outer;
    final AudioItem item;

    Audio308042_TrackInfoWithoutMetadata(Audio308042 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog without metadata: artist, album, year and shoutcast are blanked,
        // and title and description come from the item.
        this.outer.removeDialog(3);
        // Both references are cleared before the fields are filled, so no earlier request stays
        // recorded.
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
