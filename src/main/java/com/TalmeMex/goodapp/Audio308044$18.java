package com.TalmeMex.goodapp;

// Inner class used to show the track info dialog with only the item's own
// title and description
final class Audio308044$18
  implements Runnable
{
  final Audio308044 this$0;
  final AudioItem val$item;

  Audio308044$18(Audio308044 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Follows the same display steps as the track info callback, but without a lookup result.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.gettingTrackInfo = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    Audio308044 audio = this.this$0;
    // Clears the fields only a loaded TrackInfo would fill, so nothing from a previous track
    // remains.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.val$item.description;
    audio.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
