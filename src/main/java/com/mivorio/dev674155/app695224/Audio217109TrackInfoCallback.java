/*
 * Handles a finished track lookup for one item on Audio217109. It refills the owner's track-info
 * fields from the item and the optional TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217109TrackInfoCallback implements TrackInfoListener {

	final AudioItem val$item;
	final Audio217109 this$0;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the views are refilled and dialog 2 is shown.
		this$0.removeDialog(3);
		// clearTrackInfoViews runs before any field is assigned, and updateTrackInfoViews runs
		// after all of them, so the views are refreshed from this item's values only.
		this$0.clearTrackInfoViews();
		this$0.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year blank. Title and description always come
		// from the item.
		if(trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// This path carries no stream metadata, so the Shoutcast field is cleared.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after the fields and showingTrackInfo are set. The
		// basic-info runnable calls it before assigning them.
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	Audio217109TrackInfoCallback(Audio217109 audio217109, AudioItem audioitem) {
		this$0 = audio217109;
		val$item = audioitem;
	}
}
