/*
 * Finishes a track-info lookup for one AudioItem on Audio217123 and shows the result in dialog 2.
 * It clears the screen's metadataTask and pendingTrackItem references, fills the trackInfo fields
 * from the item and the optional TrackInfo, resets the scroll position and sets showingTrackInfo.
 */
package com.mivorio.dev674155.app695224;

final class Audio217123TrackInfoCallback implements TrackInfoListener {
	final Audio217123 owner;
	final AudioItem item;

	Audio217123TrackInfoCallback(Audio217123 audio217123, AudioItem audioItem) {
		owner = audio217123;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dismiss the "Please wait" dialog
		owner.removeDialog(3);
		// metadataTask is cleared as soon as the result arrives, so this field no longer refers to
		// the finished task.
		owner.metadataTask = null;

		// If track info populate fields
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// A new track's information opens scrolled to the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.pendingTrackItem = null;

		// Show the track info dialog
		owner.showDialog(2);
	}
}
