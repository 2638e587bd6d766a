/*
 * Failure runnable: it closes dialog 3 and shows a long toast, leaving infoTask, trackInfoItem and
 * the trackInfo fields unchanged.
 */
package com.TalmeMex.goodapp;

import android.widget.Toast;

final class Audio308041_TrackInfoFailure implements Runnable {
	final Audio308041 audio;

	Audio308041_TrackInfoFailure(Audio308041 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
