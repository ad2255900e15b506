/*
 * Fills Audio217130's trackInfo fields after a track-info lookup for one AudioItem and shows
 * dialog 2. Dialog 3 is removed and access$5100 runs first, then the fields are filled.
 * access$4900, showingTrackInfo and access$5300 follow in that order before showDialog(2).
 */
package com.mivorio.dev674155.app695224;

final class Audio217130TrackInfoCallback implements TrackInfoCallback {
	final Audio217130 owner;
    final AudioItem item;
    
	Audio217130TrackInfoCallback(Audio217130 audio217130, AudioItem audioItem) {
		this.owner = audio217130;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo rbsTrackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		Audio217130.access$5100(owner);
		owner.trackInfoTitle = item.title;
		// A missing lookup result blanks artist, album and year with empty strings rather than
		// null. Title and description always come from the item itself.
		if (rbsTrackInfo != null) {
			owner.trackInfoArtist = rbsTrackInfo.artist;
			owner.trackInfoAlbum = rbsTrackInfo.album;
			owner.trackInfoYear = rbsTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// trackInfoShoutcast is emptied on every call, because this method never reads any
		// Shoutcast data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio217130.access$4900(owner);
		// Set before showDialog so the dialog is built with the flag already true.
		owner.showingTrackInfo = true;
		Audio217130.access$5300(owner);
		owner.showDialog(2);
	}
}
