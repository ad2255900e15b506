/*
 * Listener for one item's track-info lookup in Audio217088. Whether or not a TrackInfo arrives, it
 * drops the task reference and the pending item, fills the shared trackInfo fields from the item
 * and the result, and resets the scroll position to 0. It then opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217088TrackInfoCallback implements TrackInfoListener {

  final Audio217088 outer;
  final AudioItem item;

  Audio217088TrackInfoCallback(Audio217088 this$, AudioItem audioItem) {
    outer = this$;
    item = audioItem;
  }

  // Called with the found track info, or null
  @Override
  public final void onTrackInfo(TrackInfo track) {

    // Dialog 3 is removed before dialog 2 is shown with the result.
    outer.removeDialog(3);
    // Cleared because the lookup has finished and delivered its result here.
    outer.trackInfoTaskRef = null;

    outer.trackInfoTitle = item.title;

    // Fill in the track info
    if (track != null) {
      outer.trackInfoArtist = track.artist;
      outer.trackInfoAlbum = track.album;
      outer.trackInfoYear = track.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    // Show track info dialog
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    // Cleared once this item's info is about to be shown.
    outer.pendingTrackItem = null;
    outer.showDialog(2);
  }

}
