/*
 * Failure path of the track info lookup: only DIALOG_GETTING_TRACK_INFO is closed and a long toast
 * reports the problem; trackInfoTask and the stored fields stay as they were.
 */
package com.TalmeMex.goodapp;

import android.widget.Toast;

final class Audio308040_TrackInfoFailure implements Runnable {
    final Audio308040 audio;

    Audio308040_TrackInfoFailure(Audio308040 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio308040.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is dismissed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
