/*
 * Shows dialog 2 on Audio217124 for an AudioItem using only its title and description. Dialog 3 is
 * removed and the static helpers hideProgressDialog and refreshTrackInfoState run. The trackInfo
 * fields are then set with artist, album, year and Shoutcast blank, and updateTrackInfoViews runs
 * on them before showingTrackInfo and showDialog(2).
 */
package com.mivorio.dev674155.app695224;

final class Audio217124ShowTrackInfoTask implements Runnable {
    final Audio217124 owner;
    final AudioItem item;
    
    Audio217124ShowTrackInfoTask(Audio217124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Close the progress dialog.
        owner.removeDialog(3);
        Audio217124.hideProgressDialog(owner);
        // Here refreshTrackInfoState runs before showingTrackInfo becomes true, unlike in
        // TrackInfoCallback.
        Audio217124.refreshTrackInfoState(owner);
        // Just show the title and description
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription =  item.description;
        Audio217124.updateTrackInfoViews(owner);
        // Also, activate the view of the track info.               
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    
    }};
