/*
 * Opens dialog 2 for one item on Audio217111 with no lookup data. It removes dialog 3, calls
 * access$5100 and access$5300, copies the title and description, blanks the rest, then calls
 * access$4900.
 */
package com.mivorio.dev674155.app695224;

final class Audio217111BasicInfoRunnable implements Runnable {
    final Audio217111 outer;
    final AudioItem item;

    Audio217111BasicInfoRunnable(Audio217111 audio217111, AudioItem item) {
        outer = audio217111;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as the TrackInfoListener path, but with no metadata: only title and
        // description come from the item.
        outer.removeDialog(3);
        Audio217111.access$5100(outer);
        Audio217111.access$5300(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio217111.access$4900(outer);
        // showingTrackInfo becomes true only after access$4900 and just before dialog 2 is
        // requested.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
