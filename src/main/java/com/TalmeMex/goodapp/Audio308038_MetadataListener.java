/*
 * Completion callback of a metadata task: it fills the activity's trackInfo fields from the item
 * and the retrieved tags, clears metadataTask and pendingItem, and opens dialog 2, which shows
 * those fields.
 */
package com.TalmeMex.goodapp;

/** 
 * Shows the track info dialog once the track metadata is available.
 */
    final class Audio308038_MetadataListener
        implements MetadataCallback 
{
    final Audio308038 activity;
    final AudioItem audioItem;

    @Override
    public final void onMetadata(TrackInfo info) 
    {
        // Removes dialog 3 before the fields that dialog 2 shows are filled in.
        activity.removeDialog(3);
        // The task reference is cleared on both the null and the non-null path.
        activity.metadataTask = null;
        activity.trackInfoTitle = audioItem.title;
        // Without metadata the dialog is still shown, with artist, album and year blanked so no
        // values from a previous track remain.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The scroll offset is reset to 0 so each new track's dialog starts at the top.
        activity.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
    
    Audio308038_MetadataListener(Audio308038 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }
}
