/*
 * On Audio217128, dialog 3 is removed and the static helpers clearPendingTrackInfo and
 * prepareTrackInfoDialog run before the trackInfo fields are filled from the AudioItem.
 * refreshTrackInfoText then runs on the new values, and showingTrackInfo is set true before
 * showDialog(2).
 */
package com.mivorio.dev674155.app695224;

/** Shows the track info dialog with only the item's title and description. */
final class Audio217128BasicInfoRunnable implements Runnable {
	final Audio217128 outer;
		final AudioItem item;
	
		Audio217128BasicInfoRunnable(Audio217128 outer,
				AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
	
		@Override
		public final void run() {
			outer.removeDialog(3);
			Audio217128.clearPendingTrackInfo(outer);
	
			Audio217128.prepareTrackInfoDialog(outer);
			// Artist, album, year and shoutcast are reset so that nothing from an earlier track
			// appears next to this item's title.
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio217128.refreshTrackInfoText(outer);
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
