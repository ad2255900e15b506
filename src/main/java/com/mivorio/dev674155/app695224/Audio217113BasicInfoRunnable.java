/*
 * Builds the Audio217113 track-info view for one item without lookup results. Dialog 3 is removed,
 * then removeTrackInfoCallbacks and autoPauseIfNotPaused run. The fields are set,
 * checkShoutcastAsync starts, and dialog 2 opens.
 */
package com.mivorio.dev674155.app695224;

/**
 * Called when track info is not ready in time; shows the dialog without the looked-up details.
 */
final class Audio217113BasicInfoRunnable implements Runnable {
	final Audio217113 activity;
	final AudioItem item;

	Audio217113BasicInfoRunnable(Audio217113 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		// Fills the same fields as the ready callback, with every looked-up detail empty. Unlike
		// it, auto-pause runs before the fields are set.
		activity.removeDialog(3);
		activity.removeTrackInfoCallbacks();

		activity.autoPauseIfNotPaused();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// checkShoutcastAsync is called after trackInfoShoutcast is blanked and before
		// showingTrackInfo is set.
		activity.checkShoutcastAsync();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
