package com.TalmeMex.goodapp;

import android.widget.Toast;

final class Audio308042$19 implements Runnable {
    final Audio308042 outer;

    Audio308042$19(Audio308042 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
