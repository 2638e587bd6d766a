package com.TalmeMex.goodapp;

import android.widget.Toast;

/** 
 * Reports that the track info could not be retrieved.
 */
    final class Audio308038$19
        implements Runnable 
{

    final Audio308038 this$0;

    @Override
    public final void run()
    {
        // Removes dialog 3 so it does not stay open behind the message.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
    
    Audio308038$19(Audio308038 audio)
    { 
        this$0 = audio;
    }
}
