/*
 * Failure runnable: it closes dialog 3 and shows a long toast, leaving pendingTask, pendingItem
 * and the trackInfo fields unchanged.
 */
package com.TalmeMex.goodapp;

import android.widget.Toast;

final class Audio308042_TrackInfoFailure implements Runnable {
    final Audio308042 outer;

    Audio308042_TrackInfoFailure(Audio308042 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
