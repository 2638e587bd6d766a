package com.TalmeMex.goodapp;

final class Audio308040$18 implements Runnable {
    final Audio308040 audio;
    final AudioItem item;

    Audio308040$18(Audio308040 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // This path has no metadata, so artist, album, year and shoutcast are emptied and dialog 2
        // shows only title and description.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
