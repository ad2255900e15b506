/*
 * Fills the Audio217109 track-info fields for one item and opens dialog 2. Before it assigns
 * anything, it removes dialog 3 and calls clearTrackInfoViews and prepareTrackInfoDialog.
 */
package com.mivorio.dev674155.app695224;

/**
 * Shows track info without any lookup. Only the item's title and description are filled in, and
 * every other field is blank.
 */
final class Audio217109BasicInfoRunnable implements Runnable {
    Audio217109BasicInfoRunnable(Audio217109 audio217109, AudioItem audioitem) {
        this$0 = audio217109;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoViews();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // This runs only after all six fields are assigned, so updateTrackInfoViews sees this
        // item's title and description and blank values for everything else.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog is shown.
        this$0.showDialog(2);
    }

    final Audio217109 this$0;
    final AudioItem val$item;

}
