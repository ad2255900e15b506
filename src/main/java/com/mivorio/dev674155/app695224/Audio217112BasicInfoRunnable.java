/*
 * Shows dialog 2 for one item on Audio217112 when no lookup result is used. Dialog 3 is removed
 * first, access$5100 and access$5300 run, the fields are filled, and access$4900 runs before the
 * flag and the dialog.
 */
package com.mivorio.dev674155.app695224;

final class Audio217112BasicInfoRunnable
  implements Runnable
{
  final Audio217112 activity;
  final AudioItem item;

  Audio217112BasicInfoRunnable(Audio217112 paramAudio217112, AudioItem paramAudioItem)
  {
    this.activity = paramAudio217112;
    this.item = paramAudioItem;
  }

  /**
   * Same fields as the track-info listener but with no TrackInfo: everything except title and
   * description is blanked.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio217112.access$5100(this.activity);
    Audio217112.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // access$4900 is called only after all six fields hold their new values.
    Audio217112.access$4900(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
