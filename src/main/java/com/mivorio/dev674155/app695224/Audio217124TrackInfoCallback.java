/*
 * Handles a completed track-info lookup for one AudioItem on Audio217124. It removes dialog 3,
 * clears the trackInfoTask and gettingTrackInfo references, and fills the trackInfo fields from
 * the item and the TrackInfo. It resets trackInfoScrollY to 0 so the dialog opens at the top, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217124TrackInfoCallback implements TrackInfoListener {
    final Audio217124 owner;
    final AudioItem item;
    
    Audio217124TrackInfoCallback(Audio217124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Close the progress dialog before showing the track info dialog.
        owner.removeDialog(3);
        // trackInfoTask is cleared once the result arrives, so this field no longer refers to the
        // finished task.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription =  item.description;
        owner.trackInfoScrollY = 0;
        // Also, activate the view of the track info.
        owner.showingTrackInfo = true;
        // The fields are filled and showingTrackInfo is set before showDialog runs.
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
    }};
