package com.mivorio.dev674155.app695224;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio217124 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio217124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Close the progress dialog before showing the track info dialog.
        owner.removeDialog(3);
        Audio217124.hideProgressDialog(owner);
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
        Audio217124.updateTrackInfoViews(owner);
        // Also, activate the view of the track info.
        owner.showingTrackInfo = true;
        // The views are filled and showingTrackInfo is set before refreshTrackInfoState and
        // showDialog run.
        Audio217124.refreshTrackInfoState(owner);
        owner.showDialog(2);
    }};
