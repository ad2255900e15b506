/*
 * Listener for the result of a track-info lookup of one item on an Audio217133 screen: it closes
 * dialog 3, calls cancelFetchingTrackInfo, fills the owner's track-info fields from the item and
 * the result, and opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217133TrackInfoCallback 
	implements TrackInfoListener {
	
	final Audio217133 audio;
	
	final AudioItem item;

	Audio217133TrackInfoCallback(final Audio217133 inAudio, final AudioItem item) {
		
		this.audio = inAudio;
		
		this.item = item;
	}

	/**
	 * Artist, album and year are blanked when trackInfo is null, so dialog 2 never shows an
	 * earlier track's values. Title and description always come from the item, and shoutcast is
	 * always blank.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		// dialog 3: fetching track info
		Audio217133TrackInfoCallback.this.audio.removeDialog(3);

		// Called even though the result has already arrived, and before any field is written.
		Audio217133TrackInfoCallback.this.audio.cancelFetchingTrackInfo();

		Audio217133TrackInfoCallback.this.audio.trackInfoTitle = 
			Audio217133TrackInfoCallback.this.item.title;

		if (trackInfo != null) {

			Audio217133TrackInfoCallback.this.audio.trackInfoArtist = trackInfo.artist;
			Audio217133TrackInfoCallback.this.audio.trackInfoAlbum = trackInfo.album;
			Audio217133TrackInfoCallback.this.audio.trackInfoYear = trackInfo.year;

		} else {

			Audio217133TrackInfoCallback.this.audio.trackInfoArtist = "";
			Audio217133TrackInfoCallback.this.audio.trackInfoAlbum = "";
			Audio217133TrackInfoCallback.this.audio.trackInfoYear = "";
		}

		Audio217133TrackInfoCallback.this.audio.trackInfoShoutcast = "";

		Audio217133TrackInfoCallback.this.audio.trackInfoDescription = 
			Audio217133TrackInfoCallback.this.item.description;

		// access$4900 runs once every track-info field is set and before showingTrackInfo turns
		// true.
		Audio217133.access$4900(Audio217133TrackInfoCallback.this.audio);
		Audio217133TrackInfoCallback.this.audio.showingTrackInfo = true;

		// Here access$5300 comes after the fields, while Audio217133BasicInfoRunnable calls it
		// before them, so any change to it must suit both orders.
		Audio217133.access$5300(Audio217133TrackInfoCallback.this.audio);

		// dialog 2: showing track info
		Audio217133TrackInfoCallback.this.audio.showDialog(2);
	}
}
