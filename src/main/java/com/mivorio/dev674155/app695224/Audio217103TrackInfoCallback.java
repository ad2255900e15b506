/*
 * Listener for one item's track info in Audio217103. It fills the shared trackInfo fields from the
 * item, and from info when it is not null. It then resets the scroll position and the pending item
 * and opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217103TrackInfoCallback implements TrackInfoListener {
	final Audio217103 owner;
	final AudioItem item;
	
	Audio217103TrackInfoCallback(Audio217103 audio217103, AudioItem item) {
		owner = audio217103;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	// Dialog 3 is removed and the task cleared before the details are filled and dialog
    	// 2 shown.
    	owner.removeDialog(3);
    	owner.trackInfoTask = null;
    	owner.trackInfoTitle = item.title;
        if (info!=null) {
        	owner.trackInfoArtist = info.artist;
        	owner.trackInfoAlbum = info.album;
        	owner.trackInfoYear = info.year;
        }	else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so no scroll offset from a previously shown item is kept.
        owner.trackInfoScrollY = 0;
        // Set before dialog 2 opens, so it sees the new fields.
        owner.showingTrackInfo = true;
        // Cleared because this item's lookup is complete.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
