/*
 * Opens DIALOG_TRACK_INFO for an item without a metadata lookup. It first closes
 * DIALOG_GETTING_TRACK_INFO and clears trackInfoTask and pendingTrackInfoItem, leaving the
 * activity in the same state as a metadata callback with a null result.
 */
package com.TalmeMex.goodapp;

final class Audio308040_TrackInfoWithoutMetadata implements Runnable {
    final Audio308040 audio;
    final AudioItem item;

    Audio308040_TrackInfoWithoutMetadata(Audio308040 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio308040.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // This path has no metadata, so artist, album, year and shoutcast are emptied and the
        // dialog shows only title and description.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog opens at its start.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio308040.DIALOG_TRACK_INFO);
    }
}
