package com.TalmeMex.goodapp;

// Inner class used to handle the onTrackInfoLoaded callback: fills in the
// track info fields and shows the track info dialog
final class Audio308044$17
  implements MetadataCallback
{
  final Audio308044 this$0;
  final AudioItem val$item;

  Audio308044$17(Audio308044 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // The flag is set before showDialog, so it is already true while the dialog is built and
    // shown.
    this.this$0.showingTrackInfo = true;
    this.this$0.gettingTrackInfo = null;
    this.this$0.showDialog(2);
  }
}
