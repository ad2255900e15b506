package com.mivorio.dev674155.app695224;

final class Audio217133$18 
	implements Runnable {
	
	final Audio217133 audio;

	final AudioItem item;

	Audio217133$18(final Audio217133 inAudio, final AudioItem item) {
		
		this.audio = inAudio;
		
		this.item = item;
	}

	@Override
	public final void run() {

		// dialog 3: fetching track info
		Audio217133$18.this.audio.removeDialog(3);

		Audio217133$18.this.audio.cancelFetchingTrackInfo();

		Audio217133.access$5300(Audio217133$18.this.audio);

		Audio217133$18.this.audio.trackInfoTitle = 
			Audio217133$18.this.item.title;

		Audio217133$18.this.audio.trackInfoArtist = "";
		Audio217133$18.this.audio.trackInfoAlbum = "";
		Audio217133$18.this.audio.trackInfoYear = "";

		Audio217133$18.this.audio.trackInfoShoutcast = "";

		Audio217133$18.this.audio.trackInfoDescription = 
			Audio217133$18.this.item.description;

		Audio217133.access$4900(Audio217133$18.this.audio);
		Audio217133$18.this.audio.showingTrackInfo = true;

		// dialog 2: showing track info
		Audio217133$18.this.audio.showDialog(2);
	}
}
