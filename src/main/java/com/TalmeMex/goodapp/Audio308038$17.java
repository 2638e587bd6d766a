package com.TalmeMex.goodapp;

/** 
 * Shows the track info dialog once the track metadata is available.
 */
    final class Audio308038$17
        implements MetadataCallback 
{
    final Audio308038 this$0;
    final AudioItem audioItem;

    @Override
    public final void onMetadata(TrackInfo info) 
    {
        // Removes dialog 3 before the fields that dialog 2 shows are filled in.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = audioItem.title;
        // Without metadata the dialog is still shown, with artist, album and year blanked so no
        // values from a previous track remain.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
    
    Audio308038$17(Audio308038 audio, AudioItem item)
    {
        this$0 = audio;
        audioItem = item;
    }
}
