/*
 * Opens dialog 2 for an item without a metadata lookup. It clears infoTask and trackInfoItem first
 * and writes the same fields the metadata callback writes for a null result.
 */
package com.TalmeMex.goodapp;

final class Audio308041_TrackInfoWithoutMetadata implements Runnable {
    final AudioItem item;
    final Audio308041 audio;

    Audio308041_TrackInfoWithoutMetadata(Audio308041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // This path has no metadata, so artist, album, year and shoutcast are emptied and dialog 2
        // shows only title and description.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog opens at its start.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
