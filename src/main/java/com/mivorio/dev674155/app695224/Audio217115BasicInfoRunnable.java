/*
 * Shows dialog 2 for one item on Audio217115 without lookup data. It removes dialog 3, calls
 * access$5100 and access$5300, copies the item's title and description, blanks the rest, and calls
 * access$4900.
 */
package com.mivorio.dev674155.app695224;

final class Audio217115BasicInfoRunnable implements Runnable {
    final Audio217115 owner;
    final AudioItem val$item;

    Audio217115BasicInfoRunnable(Audio217115 paramAudio217115, AudioItem paramAudioItem) {
        owner = paramAudio217115;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // This fallback shows the item's title and description, with every other field blanked.
        owner.removeDialog(3);
        // Both access calls run after dialog 3 is removed and before any field is assigned.
        Audio217115.access$5100(owner);
        Audio217115.access$5300(owner);
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Audio217115.access$4900(owner);
        owner.showingTrackInfo = true;
        // The fields are set before showDialog, so the dialog reads them.
        owner.showDialog(2);
    }
}
