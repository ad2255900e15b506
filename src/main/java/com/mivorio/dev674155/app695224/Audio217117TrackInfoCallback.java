/*
 * Applies a finished track lookup to Audio217117 by clearing infoTask, filling the track-info
 * fields, resetting scroll and pendingItem, and showing dialog 2.
 */
package com.mivorio.dev674155.app695224;

/**
 * Shows dialog 2 with the item's title and description. Artist, album and year come from the
 * lookup, or are empty when info is null.
 */
final class Audio217117TrackInfoCallback implements TrackInfoListener {

	final Audio217117 owner;
	final AudioItem item;

	Audio217117TrackInfoCallback(Audio217117 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		// infoTask is nulled for every result, a null one included.
		owner.infoTask = null;

		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is blanked on every call, whatever info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position returns to 0 and pendingItem is cleared before the dialog is
		// requested.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);

	}

}
