/*
 * Forwards one item's live lookup outcome to the activity: metadata goes to showTrackInfo together
 * with the item, and only error codes -3 and -1 store the uri in lastBadHtml.
 */
package com.TalmeMex.goodapp;

// Inner class used to handle the result of loading the metadata of an
// audio item
final class Audio308044_LiveMetadataListener
  implements LiveMetadataTask.ResultListener
{
  final Audio308044 activity;
  final AudioItem item;

  Audio308044_LiveMetadataListener(Audio308044 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackMetadata)
  {
    this.activity.showTrackInfo(this.item, trackMetadata);
  }

  @Override
  public final void onTrackError(String uri, int code)
  {
    // Only these error codes keep the uri
    if ((code != -3) && (code != -1))
    {
      return;
    }
    this.activity.lastBadHtml = uri;
  }
}
