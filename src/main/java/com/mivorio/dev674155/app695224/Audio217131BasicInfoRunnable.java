/*
 * Runnable that opens dialog 2 for an item with nothing but its own title and description, so
 * every other track-info field is blanked.
 */
package com.mivorio.dev674155.app695224;

final class Audio217131BasicInfoRunnable
		implements Runnable {
	final /* synthetic */ Audio217131 owner;
	final /* synthetic */ AudioItem item;

	Audio217131BasicInfoRunnable(Audio217131 paramAudio217131, AudioItem paramAudioItem) {
		this.owner = paramAudio217131;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Fills the fields the same way as the track-info path does when no info is available.
		this.owner.removeDialog(3);
		// The owner holds no lookup task and no pending item once dialog 2 opens.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Reset so the dialog does not keep an earlier track's scroll value.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
