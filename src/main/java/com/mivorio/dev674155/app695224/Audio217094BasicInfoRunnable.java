/*
 * Runnable that swaps dialog 3 for dialog 2 for one audio item, loading the owner's track-info
 * fields from only the item's title and description before refreshing the views.
 */
package com.mivorio.dev674155.app695224;

final class Audio217094BasicInfoRunnable implements Runnable {
	final Audio217094 audio;
	final AudioItem item;
	
	/**
	 * Both references are stored as given, and the item's fields are read only when run executes,
	 * not at construction.
	 */
	Audio217094BasicInfoRunnable(Audio217094 instance, AudioItem audioItem) {
		this.audio = instance;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Every other field is blanked.
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoViews();
		audio.showDialog(2);
	}
}
