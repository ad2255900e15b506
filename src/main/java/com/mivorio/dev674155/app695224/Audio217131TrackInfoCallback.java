/*
 * Listener that turns the result of a track-info lookup for one item into the owner's track-info
 * fields and then opens dialog 2; a loaded result and a null result both lead to the dialog.
 */
package com.mivorio.dev674155.app695224;

final class Audio217131TrackInfoCallback
		implements TrackInfoListener {
	final /* synthetic */ Audio217131 owner;
	final /* synthetic */ AudioItem item;

	Audio217131TrackInfoCallback(Audio217131 paramAudio217131, AudioItem paramAudioItem) {
		this.owner = paramAudio217131;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		// Title and description always come from the item. Artist, album and year come from the
		// loaded info, or become empty strings when the info is null, so values from a previous
		// track do not linger.
		this.owner.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.owner.trackInfoArtist = paramTrackInfo.artist;
			this.owner.trackInfoAlbum = paramTrackInfo.album;
			this.owner.trackInfoYear = paramTrackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast text is always blank on this path, whatever the result.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// Cleared after the fields here but before them in Audio217131BasicInfoRunnable; both
		// paths end in the same owner state.
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}
}
