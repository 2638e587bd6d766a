/*
 * Opens TRACK_INFO for an item without a metadata lookup, leaving the activity in the same state
 * as the metadata callback with a null result.
 */
package com.TalmeMex.goodapp;

// Inner class used to show the track info dialog with only the item's own
// title and description
final class Audio308044_TrackInfoWithoutMetadata
  implements Runnable
{
  final Audio308044 activity;
  final AudioItem item;

  Audio308044_TrackInfoWithoutMetadata(Audio308044 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Follows the same display steps as the track info callback, but without a lookup result.
    this.activity.removeDialog(Audio308044.TRACK_INFO_PROGRESS);
    // Both references are cleared before the fields are filled, so no earlier request stays
    // recorded.
    this.activity.metadataTask = null;
    this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
    // Clears the fields only a loaded TrackInfo would fill, so nothing from a previous track
    // remains.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll offset is reset so the dialog opens at its start.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio308044.TRACK_INFO);
  }
}
