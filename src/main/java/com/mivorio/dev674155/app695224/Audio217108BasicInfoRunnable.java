/*
 * Runnable bound to an Audio217108 and an item. It closes dialog 3, clears trackInfoLoader and
 * pendingTrackItem, and fills the fields from the item only. It then resets trackInfoScrollY to 0
 * and opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217108BasicInfoRunnable implements Runnable {
    final Audio217108 audio;
    final AudioItem item;

    Audio217108BasicInfoRunnable(Audio217108 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoLoader = null;
        this.audio.pendingTrackItem = null;
        // Opens the info dialog with only the item's title and description. Artist, album, year
        // and shoutcast are blanked.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Reset so the dialog for this item keeps no scroll offset from a previous one.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
