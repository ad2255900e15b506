/*
 * Listener for one item's track info in Audio217094. It hides the refresh action and fills title,
 * description and, when present, artist, album and year. It then refreshes the playlist view,
 * updates the track-info views and opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217094TrackInfoCallback implements TrackInfoListener {
	final Audio217094 audio;
	final AudioItem item;
	
	Audio217094TrackInfoCallback(Audio217094 instance, AudioItem audioItem) {
		this.audio = instance;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info clears artist, album and year,
		// so values from the previous track are not shown.
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is blank on this path whether or not info arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		// Fields are set before updateTrackInfoViews, so the views show this item.
		audio.showingTrackInfo = true;
		audio.updateTrackInfoViews();
		audio.showDialog(2);
	}
}
