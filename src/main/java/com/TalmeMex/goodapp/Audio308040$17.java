package com.TalmeMex.goodapp;

final class Audio308040$17 implements MetadataCallback {
    final Audio308040 audio;
    final AudioItem item;

    Audio308040$17(Audio308040 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo track) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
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
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
