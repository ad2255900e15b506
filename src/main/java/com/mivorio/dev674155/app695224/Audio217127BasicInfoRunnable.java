/*
 * Opens dialog 2 on Audio217127 with only an AudioItem's title and description. Dialog 3 is
 * removed first, and clearPendingInfo and prepareInfoDialog run before the info fields are filled.
 * refreshInfoViews runs after them, followed by showingInfo and showDialog(2).
 */
package com.mivorio.dev674155.app695224;

final class Audio217127BasicInfoRunnable implements Runnable {

    final Audio217127 owner;

    final AudioItem item;

    Audio217127BasicInfoRunnable(final Audio217127 activity, final AudioItem item1)
    {
        super();
        owner = activity;
        item = item1;
    }

    @Override
    public final void run()
    {
        // This shows the info dialog with only title and description. The other fields are blanked
        // so values from an earlier item do not remain.
        owner.removeDialog(3);
        owner.clearPendingInfo();
        owner.prepareInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshInfoViews();
        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
