/*
 * Metadata task callback: it closes DIALOG_GETTING_TRACK_INFO, clears trackInfoTask and
 * pendingTrackInfoItem, copies the title, description and any retrieved tags into the activity's
 * trackInfo fields, and opens DIALOG_TRACK_INFO.
 */
package com.TalmeMex.goodapp;

final class Audio308040_MetadataListener implements MetadataCallback {
    final Audio308040 audio;
    final AudioItem item;

    Audio308040_MetadataListener(Audio308040 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo track) {
        audio.removeDialog(Audio308040.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null track still opens the track info dialog. Artist, album and year are set to empty strings so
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
        // The scroll offset is reset to 0 for each new track.
        audio.trackInfoScrollY = 0;
        // Set before showDialog, so it is already true while the dialog is created.
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(Audio308040.DIALOG_TRACK_INFO);
    }
}
