/*
 * Opens dialog 2 for an item without a metadata lookup, writing the same fields the metadata
 * callback writes for a null result, so both paths show an identical dialog.
 */
package com.TalmeMex.goodapp;

/** 
 * Shows the track info dialog without metadata.
 */
    final class Audio308038_TrackInfoWithoutMetadata
        implements Runnable 
{

    final Audio308038 activity;
    final AudioItem audioItem;

    @Override
    public final void run() 
    {
        // Removes dialog 3 before dialog 2 is shown in its place.
        activity.removeDialog(3);
        // Both references are cleared first, so the activity keeps no task or item from an earlier
        // request.
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        // These are blanked so no values from a previously shown track remain in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    Audio308038_TrackInfoWithoutMetadata(Audio308038 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }
}
