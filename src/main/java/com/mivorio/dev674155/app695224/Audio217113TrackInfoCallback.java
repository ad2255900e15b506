/*
 * Applies a ready track lookup to Audio217113. It removes dialog 3 and the track-info callbacks,
 * fills the fields from the item and the optional TrackInfo, and starts checkShoutcastAsync. It
 * then sets showingTrackInfo and auto-pauses before showing dialog 2.
 */
package com.mivorio.dev674155.app695224;

/**
 * Called when track info is ready.
 */
final class Audio217113TrackInfoCallback implements TrackInfoListener {
	final Audio217113 activity;
	final AudioItem item;

	Audio217113TrackInfoCallback(Audio217113 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info still shows the dialog, with
		// artist, album and year left empty.
		activity.removeDialog(3);
		activity.removeTrackInfoCallbacks();

		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.checkShoutcastAsync();

		activity.showingTrackInfo = true;
		// Here autoPauseIfNotPaused runs after the fields and the flag are set. The basic-info
		// runnable calls it before assigning any field.
		activity.autoPauseIfNotPaused();
		activity.showDialog(2);
	}
}
