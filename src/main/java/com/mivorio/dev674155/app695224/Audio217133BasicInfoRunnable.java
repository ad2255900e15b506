/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast so no earlier track's values remain. It makes the same owner calls as
 * Audio217133TrackInfoCallback does for a null result, except that access$5300 runs before the
 * fields are set instead of after.
 */
package com.mivorio.dev674155.app695224;

final class Audio217133BasicInfoRunnable 
	implements Runnable {
	
	final Audio217133 audio;

	final AudioItem item;

	Audio217133BasicInfoRunnable(final Audio217133 inAudio, final AudioItem item) {
		
		this.audio = inAudio;
		
		this.item = item;
	}

	@Override
	public final void run() {

		// dialog 3: fetching track info
		Audio217133BasicInfoRunnable.this.audio.removeDialog(3);

		Audio217133BasicInfoRunnable.this.audio.cancelFetchingTrackInfo();

		Audio217133.access$5300(Audio217133BasicInfoRunnable.this.audio);

		Audio217133BasicInfoRunnable.this.audio.trackInfoTitle = 
			Audio217133BasicInfoRunnable.this.item.title;

		Audio217133BasicInfoRunnable.this.audio.trackInfoArtist = "";
		Audio217133BasicInfoRunnable.this.audio.trackInfoAlbum = "";
		Audio217133BasicInfoRunnable.this.audio.trackInfoYear = "";

		Audio217133BasicInfoRunnable.this.audio.trackInfoShoutcast = "";

		Audio217133BasicInfoRunnable.this.audio.trackInfoDescription = 
			Audio217133BasicInfoRunnable.this.item.description;

		// Runs once every field is set and before showingTrackInfo turns true, the same order as
		// in Audio217133TrackInfoCallback.
		Audio217133.access$4900(Audio217133BasicInfoRunnable.this.audio);
		Audio217133BasicInfoRunnable.this.audio.showingTrackInfo = true;

		// dialog 2: showing track info
		Audio217133BasicInfoRunnable.this.audio.showDialog(2);
	}
}
