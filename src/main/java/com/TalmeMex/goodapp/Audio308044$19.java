package com.TalmeMex.goodapp;

import android.widget.Toast;

// Inner class used to report that the track info could not be retrieved
final class Audio308044$19
  implements Runnable
{
  final Audio308044 this$0;

  Audio308044$19(Audio308044 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
