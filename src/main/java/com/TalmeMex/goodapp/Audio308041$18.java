package com.TalmeMex.goodapp;

final class Audio308041$18 implements Runnable {
    final AudioItem item;
    final Audio308041 audio;

    Audio308041$18(Audio308041 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio308041.access$5300(audio);
        Audio308041.access$5500(audio);
        audio.trackInfoTitle = item.title;
        // This path has no metadata, so artist, album, year and shoutcast are emptied and dialog 2
        // shows only title and description.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio308041.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
