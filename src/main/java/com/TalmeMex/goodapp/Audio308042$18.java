package com.TalmeMex.goodapp;

final class Audio308042$18 implements Runnable {
    final Audio308042 outer;
    final AudioItem item;

    Audio308042$18(Audio308042 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog without metadata: artist, album, year and shoutcast are blanked,
        // and title and description come from the item.
        this.outer.removeDialog(3);
        Audio308042.access$5300(this.outer);
        Audio308042.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio308042.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
