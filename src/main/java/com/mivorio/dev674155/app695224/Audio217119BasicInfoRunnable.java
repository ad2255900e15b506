/*
 * Shows the track-info dialog for one AudioItem on Audio217119 without any looked-up data. It
 * removes dialog 3, runs the screen's helpers, takes title and description from the item, blanks
 * every other trackInfo field and then shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217119BasicInfoRunnable implements Runnable {
    final Audio217119 outer;
    final AudioItem item;

    Audio217119BasicInfoRunnable(Audio217119 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideLoading();
        outer.updateTrackElapsed();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupCdImage();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
