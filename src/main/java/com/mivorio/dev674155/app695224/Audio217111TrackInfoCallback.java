/*
 * Applies a finished track lookup to Audio217111. It clears trackInfoTask, copies the title and
 * description from the item, takes artist, album and year from the TrackInfo or blanks them, and
 * shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217111TrackInfoCallback implements TrackInfoListener {
    final Audio217111 outer;
    final AudioItem item;

    Audio217111TrackInfoCallback(Audio217111 audio217111, AudioItem item) {
        outer = audio217111;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // All track info fields are set before showDialog(2), so the dialog reads this item's
        // values.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = this.item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This field is blanked on every call, whether or not info is null.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // The scroll position returns to 0 and pendingTrackInfoItem is nulled, so neither keeps a
        // value from an earlier lookup.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
