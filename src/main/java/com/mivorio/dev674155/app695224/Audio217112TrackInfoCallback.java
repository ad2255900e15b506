/*
 * Applies a finished track lookup to Audio217112. It nulls infoTask and copies the item's title
 * and description. It fills artist, album and year from the TrackInfo when present, resets scroll
 * and pendingInfoItem, then shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217112TrackInfoCallback
  implements TrackInfoListener
{
  final Audio217112 activity;
  final AudioItem item;

  Audio217112TrackInfoCallback(Audio217112 paramAudio217112, AudioItem paramAudioItem)
  {
    this.activity = paramAudio217112;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    // infoTask is cleared right after dialog 3 is removed, for null and non-null results alike,
    // before any field is touched.
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // Missing info clears artist, album and year, so values from an earlier track never carry
    // over.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared, even when info is present. Title and description always come from the item.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // trackInfoScrollY returns to 0 for every result.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingInfoItem = null;
    this.activity.showDialog(2);
  }
}
