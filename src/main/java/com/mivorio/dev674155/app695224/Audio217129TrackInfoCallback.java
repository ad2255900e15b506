/*
 * Shows the outcome of a track-info lookup for one AudioItem in dialog 2 on Audio217129. It clears
 * trackInfoTask and pendingTrackItem, fills the trackInfo fields from the item and the optional
 * TrackInfo, and resets trackInfoScrollY to 0 so the new info is shown from the top.
 */
package com.mivorio.dev674155.app695224;

final class Audio217129TrackInfoCallback implements TrackInfoListener {
	final Audio217129 audio;
	final AudioItem item;

	Audio217129TrackInfoCallback(Audio217129 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Replaces dialog 3 with dialog 2 once track info arrives.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			audio.trackInfoArtist  = trackInfo.artist;
			audio.trackInfoAlbum  = trackInfo.album;
			audio.trackInfoYear  = trackInfo.year;
		} else {
			audio.trackInfoArtist  = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear  = "";
		}
		// Shoutcast text is always cleared. Title and description always come from the item.
		audio.trackInfoShoutcast  = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog(2), which follows the scroll reset.
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
