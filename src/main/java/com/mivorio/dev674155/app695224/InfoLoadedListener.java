/*
 * Receives track info for one item and copies it into the info fields of Audio217126, then swaps
 * dialog 3 for dialog 2. Title and description come from the item. Artist, album and year come
 * from the track info, or are empty strings when it is null. The shoutcast field and scroll
 * position are reset.
 */
package com.mivorio.dev674155.app695224;

final class InfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Audio217126 outer;

    InfoLoadedListener(final Audio217126 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Clearing pendingTask here means the finished request is no longer referenced by the
        // outer instance.
        this.outer.pendingTask = null;
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.infoScrollY = 0;
        // The flag and the cleared pending item come after the scroll reset, before showDialog.
        this.outer.showingInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
