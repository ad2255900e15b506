/*
 * Shows the result of a track-info lookup for one AudioItem on Audio217127 in dialog 2. The steps
 * run in this order: remove dialog 3, clearPendingInfo, fill the info fields from the item and the
 * TrackInfo, refreshInfoViews, set showingInfo, prepareInfoDialog, and finally showDialog(2).
 */
package com.mivorio.dev674155.app695224;

final class Audio217127TrackInfoCallback implements TrackInfoListener {

    final Audio217127 owner;

    final AudioItem item;

    Audio217127TrackInfoCallback(final Audio217127 activity, final AudioItem item1)
    {
        super();
        owner = activity;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // All info fields are filled before showDialog(2). Null trackInfo blanks artist, album and
        // year so values from an earlier item do not show.
        owner.removeDialog(3);
        owner.clearPendingInfo();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // infoShoutcast is emptied on both branches, because this method never reads any Shoutcast
        // data.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshInfoViews();
        owner.showingInfo = true;
        owner.prepareInfoDialog();
        owner.showDialog(2);
    }
}
