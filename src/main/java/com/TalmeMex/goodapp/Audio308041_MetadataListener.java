/*
 * Metadata task callback: it closes dialog 3, clears infoTask, fills the trackInfo fields from the
 * item and any retrieved tags, clears trackInfoItem and then opens dialog 2.
 */
package com.TalmeMex.goodapp;

final class Audio308041_MetadataListener implements MetadataCallback  {
    final AudioItem item;
    final Audio308041 audio;

    Audio308041_MetadataListener(Audio308041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo track) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null track still opens dialog 2. Artist, album and year are set to empty strings so
        // values from a previously shown track do not remain.
        if (track != null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog, so it is already true while dialog 2 is created.
        audio.showingTrackInfo = true;
        // trackInfoItem is cleared only after every field has been filled, just before the dialog
        // opens.
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
