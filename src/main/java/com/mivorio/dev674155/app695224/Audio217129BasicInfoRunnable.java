/*
 * Opens dialog 2 on Audio217129 with just an AudioItem's title and description, after removing
 * dialog 3. resetTrackInfo and initNativeAdView run before the fields are set, and
 * updateDisplayTrackInfo runs after.
 */
package com.mivorio.dev674155.app695224;

final class Audio217129BasicInfoRunnable implements Runnable {
	final Audio217129 audio;
	final AudioItem item;

	Audio217129BasicInfoRunnable(Audio217129 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.initNativeAdView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist  = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear  = "";
		audio.trackInfoShoutcast  = "";
		audio.trackInfoDescription = item.description;
		audio.updateDisplayTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
