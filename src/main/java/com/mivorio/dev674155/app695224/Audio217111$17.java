package com.mivorio.dev674155.app695224;

final class Audio217111$17 implements TrackInfoListener {
    final Audio217111 outer;
    final AudioItem item;

    Audio217111$17(Audio217111 audio217111, AudioItem item) {
        outer = audio217111;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // All track info fields are set before showDialog(2), so the dialog reads this item's
        // values.
        outer.removeDialog(3);
        Audio217111.access$5100(outer);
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio217111.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio217111.access$5300(outer);
        outer.showDialog(2);
    }
}
