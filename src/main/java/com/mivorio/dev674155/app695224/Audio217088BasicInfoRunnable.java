/*
 * Runnable bound to one Audio217088 and one item. It replaces dialog 3 with dialog 2, filled only
 * from the item's own title and description.
 */
package com.mivorio.dev674155.app695224;

final class Audio217088BasicInfoRunnable implements Runnable {

  final Audio217088 outer;
  final AudioItem item;

  Audio217088BasicInfoRunnable(Audio217088 this$, AudioItem audioItem) {
    outer = this$;
    item = audioItem;
  }

  @Override
  public final void run() {
    // No track details here: artist, album and year are cleared, and only title and description
    // come from the item.
    outer.removeDialog(3);
    // Unlike the track-info callback, this path leaves trackInfoTaskRef, pendingTrackItem and
    // trackInfoScrollY as they were.
    Audio217088.access$5100(outer);

    Audio217088.access$5300(outer);

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    // Show track info dialog
    Audio217088.access$4900(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

}
