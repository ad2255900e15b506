/*
 * Listener that turns a track-info result for one item into the owner's track-info fields and
 * opens dialog 2; a null result blanks artist, album and year instead of keeping an earlier
 * track's values.
 */
package com.mivorio.dev674155.app695224;

final class Audio217134TrackInfoCallback implements TrackInfoListener {
	
	final Audio217134 owner;
	
	final AudioItem item;

	Audio217134TrackInfoCallback(Audio217134 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshItem();
		owner.trackInfoTitle = item.title;
		if (null != trackInfo) {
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
		// refreshTrackViews runs only once every field is set.
		owner.refreshTrackViews();
		owner.showingTrackInfo = true;
		owner.refreshDisplay();
		owner.showDialog(2);
	}
	
}
