/*
 * Metadata task callback for one item: it closes dialog 3, clears pendingTask, fills outer's
 * trackInfo fields from the item and the retrieved tags, clears pendingItem and opens dialog 2.
 */
package com.TalmeMex.goodapp;

// Shows the track info dialog with the metadata that was found.
final class Audio308042_MetadataListener implements MetadataCallback {
    final Audio308042 outer;
    final AudioItem item;

    Audio308042_MetadataListener(Audio308042 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo result) {
        // With no metadata, artist, album and year become empty strings rather than null. Title
        // and description always come from the item.
        this.outer.removeDialog(3);
        // pendingTask is cleared right after the dialog is removed, on both the null and the
        // non-null path.
        this.outer.pendingTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if(result != null) {
            this.outer.trackInfoArtist = result.artist;
            this.outer.trackInfoAlbum = result.album;
            this.outer.trackInfoYear = result.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Shoutcast text is always cleared here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when the dialog is shown.
        this.outer.showingTrackInfo = true;
        // pendingItem is cleared only after the fields are filled, just before dialog 2 opens.
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
