package com.TalmeMex.goodapp;

import android.widget.Toast;

final class Audio308040$19 implements Runnable {
    final Audio308040 audio;

    Audio308040$19(Audio308040 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
