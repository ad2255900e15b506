/*
 * Fills the activity's track fields for an item that has only a title and URL, clearing artist,
 * album, genre and description. It then marks the track info ready and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class TrackDialogRunnable implements Runnable {
	
	private final Audio217102 activity;
	private final AudioItem item;
	
	TrackDialogRunnable(final Audio217102 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio217102.access$5100(activity);
		Audio217102.access$5300(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackDescription = "";
		activity.trackUrl = item.url;
		Audio217102.access$4900(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

}
