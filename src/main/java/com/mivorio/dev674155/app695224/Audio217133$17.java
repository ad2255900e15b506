package com.mivorio.dev674155.app695224;

final class Audio217133$17 
	implements TrackInfoListener {
	
	final Audio217133 audio;
	
	final AudioItem item;

	Audio217133$17(final Audio217133 inAudio, final AudioItem item) {
		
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
		Audio217133$17.this.audio.removeDialog(3);

		Audio217133$17.this.audio.cancelFetchingTrackInfo();

		Audio217133$17.this.audio.trackInfoTitle = 
			Audio217133$17.this.item.title;

		if (trackInfo != null) {

			Audio217133$17.this.audio.trackInfoArtist = trackInfo.artist;
			Audio217133$17.this.audio.trackInfoAlbum = trackInfo.album;
			Audio217133$17.this.audio.trackInfoYear = trackInfo.year;

		} else {

			Audio217133$17.this.audio.trackInfoArtist = "";
			Audio217133$17.this.audio.trackInfoAlbum = "";
			Audio217133$17.this.audio.trackInfoYear = "";
		}

		Audio217133$17.this.audio.trackInfoShoutcast = "";

		Audio217133$17.this.audio.trackInfoDescription = 
			Audio217133$17.this.item.description;

		Audio217133.access$4900(Audio217133$17.this.audio);
		Audio217133$17.this.audio.showingTrackInfo = true;

		Audio217133.access$5300(Audio217133$17.this.audio);

		// dialog 2: showing track info
		Audio217133$17.this.audio.showDialog(2);
	}
}
