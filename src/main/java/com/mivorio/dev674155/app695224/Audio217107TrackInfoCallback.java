/*
 * Listener holding an Audio217107 and the item whose track info was requested. It writes the
 * item's title and description, plus the result's artist, album and year, into the activity's
 * trackInfo fields. It calls clearTrackInfoData before the writes and updateTrackInfo and
 * setTrackInfoText after them, then opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217107TrackInfoCallback implements TrackInfoListener {
	final Audio217107 activity;
	final AudioItem item;
	
	Audio217107TrackInfoCallback(Audio217107 act, AudioItem it) {
		activity = act;
		item = it;
	}
	
	/**
	 * Replaces dialog 3 with dialog 2, filled with the track fields. A null trackInfo leaves
	 * artist, album and year empty, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoData();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.setTrackInfoText();
		activity.showDialog(2);
	}
}
