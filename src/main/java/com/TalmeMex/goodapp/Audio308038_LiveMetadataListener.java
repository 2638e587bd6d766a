/*
 * Relays the outcome of a live metadata lookup for one AudioItem to the activity: success passes
 * the item and metadata to showTrackInfo, while an error records the uri string in lastHtml, but
 * only for codes -3 and -1.
 */
package com.TalmeMex.goodapp;

    /**
     * Passes the live metadata result for one item back to the activity.
     */
    final class Audio308038_LiveMetadataListener
        implements LiveMetadataTask.ResultListener 
{
    final Audio308038 activity;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo( TrackMetadata loadResult) 
    {
        activity.showTrackInfo(audioItem, loadResult);
    }
    
    @Override
    public final void onTrackError(String uri, int code) 
    { 
        // only these two codes keep the error message
        if ((code == -3)
                || (code == -1))
        { 
            // Any other code leaves the previous lastHtml unchanged.
            activity.lastHtml = uri;
        } 
    }
    
    Audio308038_LiveMetadataListener(Audio308038 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }
}
