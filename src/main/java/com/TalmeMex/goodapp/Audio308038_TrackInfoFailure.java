/*
 * Runs when the track info lookup fails: it closes dialog 3 and shows a long toast, and unlike the
 * other outcomes it leaves metadataTask, pendingItem and the trackInfo fields untouched.
 */
package com.TalmeMex.goodapp;

import android.widget.Toast;

/** 
 * Reports that the track info could not be retrieved.
 */
    final class Audio308038_TrackInfoFailure
        implements Runnable 
{

    final Audio308038 activity;

    @Override
    public final void run()
    {
        // Removes dialog 3 so it does not stay open behind the message.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Audio308038_TrackInfoFailure(Audio308038 audio)
    { 
        activity = audio;
    }
}
