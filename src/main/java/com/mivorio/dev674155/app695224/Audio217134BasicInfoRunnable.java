/*
 * Runnable that opens dialog 2 for an item with only its title and description, blanking artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev674155.app695224;

final class Audio217134BasicInfoRunnable implements Runnable {
	
	final Audio217134 owner;
	
	final AudioItem item;

	Audio217134BasicInfoRunnable(Audio217134 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshItem();
		// refreshDisplay runs before the fields change here, but after them in
		// Audio217134TrackInfoCallback.
		owner.refreshDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
