/*
 * Shows track info built only from the item: closes dialog 3, clears and resets the activity's
 * track fields, fills title and description from the item with the other fields empty, then opens
 * dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class TrackInfoFallback implements Runnable {
	final Audio217107 activity;
	final AudioItem item;
	
	TrackInfoFallback(Audio217107 act, AudioItem it) {
		activity = act;
		item = it;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoData();
		activity.setTrackInfoText();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
