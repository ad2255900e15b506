/*
 * Fills Audio217119's trackInfo fields when a track-info lookup for one AudioItem completes, then
 * shows dialog 2. Title and description come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null.
 */
package com.mivorio.dev674155.app695224;

final class Audio217119TrackInfoCallback implements TrackInfoListener {
	final Audio217119 outer;
	final AudioItem item;
	
	Audio217119TrackInfoCallback(Audio217119 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.hideLoading();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whether or not track info arrived.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.setupCdImage();
		// showingTrackInfo and the elapsed-time update both come before showDialog(2), so every
		// field is set when the dialog appears.
		this.outer.showingTrackInfo = true;
		this.outer.updateTrackElapsed();
		this.outer.showDialog(2);
	}
}
