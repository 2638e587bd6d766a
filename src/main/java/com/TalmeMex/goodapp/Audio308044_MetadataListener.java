/*
 * Metadata task callback: it closes TRACK_INFO_PROGRESS, clears metadataTask, fills the activity's
 * trackInfo fields from the item and any retrieved tags, clears gettingTrackInfo and opens
 * TRACK_INFO.
 */
package com.TalmeMex.goodapp;

// Inner class used to handle the onTrackInfoLoaded callback: fills in the
// track info fields and shows the track info dialog
final class Audio308044_MetadataListener
  implements MetadataCallback
{
  final Audio308044 activity;
  final AudioItem item;

  Audio308044_MetadataListener(Audio308044 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    // The progress dialog is removed before the track info dialog is shown.
    this.activity.removeDialog(Audio308044.TRACK_INFO_PROGRESS);
    this.activity.metadataTask = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result blanks artist, album and year, so values from a previously shown track do
      // not remain.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll offset is reset to 0 for each new track.
    this.activity.trackInfoScrollY = 0;
    // The flag is set before showDialog, so it is already true while the dialog is built and
    // shown.
    this.activity.showingTrackInfo = true;
    // gettingTrackInfo is cleared only after the fields are filled, just before the dialog opens.
    this.activity.gettingTrackInfo = null;
    this.activity.showDialog(Audio308044.TRACK_INFO);
  }
}
