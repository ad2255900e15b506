package com.mivorio.dev674155.app695224;

final class Audio217131BasicInfoRunnable
		implements Runnable {
	final /* synthetic */ Audio217131 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio217131BasicInfoRunnable(Audio217131 paramAudio217131, AudioItem paramAudioItem) {
		this.this$0 = paramAudio217131;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Fills the fields the same way as the track-info path does when no info is available.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
