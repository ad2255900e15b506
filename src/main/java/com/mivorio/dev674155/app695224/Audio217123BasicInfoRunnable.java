package com.mivorio.dev674155.app695224;

final class Audio217123BasicInfoRunnable implements java.lang.Runnable {
	final Audio217123 owner;
	final AudioItem item;

	Audio217123BasicInfoRunnable(Audio217123 audio217123, AudioItem audioItem) {
		owner = audio217123;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();

		// Shows only the item's title and description; artist, album, year and Shoutcast fields
		// are blanked.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshPlaylistView();

		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();

		owner.showDialog(2);
	}
}
