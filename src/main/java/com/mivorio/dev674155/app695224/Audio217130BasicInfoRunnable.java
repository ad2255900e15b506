/*
 * Opens dialog 2 on Audio217130 for an AudioItem that has no lookup result. Before filling the
 * fields it clears infoTask and trackInfoItem, and it resets trackInfoScrollY to 0 so the dialog
 * starts at the top.
 */
package com.mivorio.dev674155.app695224;

final class Audio217130BasicInfoRunnable implements Runnable {
	final Audio217130 owner;
    final AudioItem item;
    
	Audio217130BasicInfoRunnable(Audio217130 audio217130, AudioItem audioItem) {
		this.owner = audio217130;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, with every looked-up
		// field left blank.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
