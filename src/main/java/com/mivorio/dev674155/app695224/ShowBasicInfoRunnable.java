/*
 * Shows the info dialog for an item without track details. It removes dialog 3, then clears and
 * prepares the Audio217126 info state. Title and description are filled from the item, and the
 * other fields are left empty.
 */
package com.mivorio.dev674155.app695224;

final class ShowBasicInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio217126 outer;

    ShowBasicInfoRunnable(final Audio217126 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.prepareInfoDialog();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        // Runs after the fields are assigned, so it sees the item's values before dialog 2 is
        // shown.
        this.outer.updateInfoFields();
        this.outer.showingInfo = true;
        this.outer.showDialog(2);
    }
}
