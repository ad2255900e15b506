package com.mivorio.dev674155.app695224;

final class Audio217131TrackInfoCallback
		implements TrackInfoListener {
	final /* synthetic */ Audio217131 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio217131TrackInfoCallback(Audio217131 paramAudio217131, AudioItem paramAudioItem) {
		this.this$0 = paramAudio217131;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		// Title and description always come from the item. Artist, album and year come from the
		// loaded info, or become empty strings when the info is null, so values from a previous
		// track do not linger.
		this.this$0.trackInfoTitle = this.val$item.title;
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
