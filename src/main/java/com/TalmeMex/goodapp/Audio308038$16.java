package com.TalmeMex.goodapp;

    /**
     * Passes the live metadata result for one item back to the activity.
     */
    final class Audio308038$16
        implements LiveMetadataTask.ResultListener 
{
    final Audio308038 this$0;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo( TrackMetadata loadResult) 
    {
        this$0.showTrackInfo(audioItem, loadResult);
    }
    
    @Override
    public final void onTrackError(String error, int httpResponseCode) 
    { 
        // only these two codes keep the error message
        if ((httpResponseCode == -3)
                || (httpResponseCode == -1))
        { 
            // Any other code leaves the previous lastHtml unchanged.
            this$0.lastHtml = error;
        } 
    }
    
    Audio308038$16(Audio308038 audio, AudioItem item)
    {
        this$0 = audio;
        audioItem = item;
    }
}
