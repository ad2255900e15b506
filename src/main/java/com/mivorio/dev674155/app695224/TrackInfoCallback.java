/*
 * Fills the activity's track fields when track info arrives. The title and URL come from the item,
 * and artist, album and genre come from the loaded TrackInfo, or are blank if it is null. The
 * description is always cleared. trackInfoReady is set before dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class TrackInfoCallback implements TrackInfoListener {
	
	private final Audio217102 activity;
	private final AudioItem item;

	TrackInfoCallback(final Audio217102 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo track) {
		activity.removeDialog(3);
		Audio217102.access$5100(activity);
		activity.trackTitle = item.title;
		if (track != null) {
			activity.trackArtist = track.artist;
			activity.trackAlbum = track.album;
			activity.trackGenre = track.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackDescription = "";
		activity.trackUrl = item.url;
		Audio217102.access$4900(activity);
		activity.trackInfoReady = true;
		Audio217102.access$5300(activity);
		activity.showDialog(2);
	}
}
