package com.mivorio.dev674155.app695224;

/**
 * Path used when no track info is available: shows only the item's title and description.
 */
final class Audio217103BasicInfoRunnable implements Runnable {
	final Audio217103 owner;
	final AudioItem item;
	
	Audio217103BasicInfoRunnable(Audio217103 audio217103, AudioItem item) {
		owner = audio217103;
		this.item = item;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        // Cleared so a previously shown track's details do not carry over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);        
	}
}
