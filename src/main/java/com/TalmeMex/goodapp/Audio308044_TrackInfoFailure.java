/*
 * Failure runnable for the track info lookup: it closes TRACK_INFO_PROGRESS and shows a long
 * toast, leaving metadataTask, gettingTrackInfo and the trackInfo fields unchanged.
 */
package com.TalmeMex.goodapp;

import android.widget.Toast;

// Inner class used to report that the track info could not be retrieved
final class Audio308044_TrackInfoFailure
  implements Runnable
{
  final Audio308044 activity;

  Audio308044_TrackInfoFailure(Audio308044 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio308044.TRACK_INFO_PROGRESS);
    // The progress dialog is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
