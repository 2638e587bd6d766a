package com.TalmeMex.goodapp;

/** 
 * Shows the track info dialog without metadata.
 */
    final class Audio308038$18
        implements Runnable 
{

    final Audio308038 this$0;
    final AudioItem audioItem;

    @Override
    public final void run() 
    {
        // Removes dialog 3 before dialog 2 is shown in its place.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = audioItem.title;
        // These are blanked so no values from a previously shown track remain in the dialog.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
    Audio308038$18(Audio308038 audio, AudioItem item)
    {
        this$0 = audio;
        audioItem = item;
    }
}
