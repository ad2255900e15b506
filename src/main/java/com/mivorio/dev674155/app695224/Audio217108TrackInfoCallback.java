/*
 * Listener for one item's track info in Audio217108. It closes dialog 3, hides the refresh action
 * and fills title and description from the item. Artist, album and year come from trackInfo when
 * present. It then calls prepareTrackInfo, sets showingTrackInfo, calls updateActionBar and opens
 * dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217108TrackInfoCallback implements TrackInfoListener {
    final Audio217108 audio;
    final AudioItem item;

    Audio217108TrackInfoCallback(Audio217108 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // Unlike the basic-info runnable, this path leaves trackInfoLoader, pendingTrackItem and
        // trackInfoScrollY unchanged.
        this.audio.hideRefreshAction();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog, with artist, album and year blanked rather
        // than left from a previous item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared here, so a shoutcast value from an earlier stream does not carry over.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // All fields are filled before prepareTrackInfo and showDialog run.
        this.audio.prepareTrackInfo();
        this.audio.showingTrackInfo = true;
        // Called after showingTrackInfo is already true and before the dialog opens.
        this.audio.updateActionBar();
        this.audio.showDialog(2);
    }
}
