package com.TalmeMex.goodapp;

// Inner class used to handle the result of loading the metadata of an
// audio item
final class Audio308044$16
  implements LiveMetadataTask.ResultListener
{
  final Audio308044 this$0;
  final AudioItem val$item;

  Audio308044$16(Audio308044 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackMetadata)
  {
    this.this$0.showTrackInfo(this.val$item, trackMetadata);
  }

  @Override
  public final void onTrackError(String html, int errorCode)
  {
    // Only these error codes keep the received text
    if ((errorCode != -3) && (errorCode != -1))
    {
      return;
    }
    this.this$0.lastBadHtml = html;
  }
}
