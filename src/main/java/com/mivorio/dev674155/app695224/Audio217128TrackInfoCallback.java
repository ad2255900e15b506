/*
 * Fills Audio217128's trackInfo fields from a finished lookup and shows dialog 2. Dialog 3 is
 * removed and trackInfoTask is cleared first. Title and description come from the AudioItem and
 * artist, album and year from the TrackInfo. The scroll offset is reset to 0, showingTrackInfo is
 * set and pendingTrackInfoItem is cleared before the dialog opens.
 */
package com.mivorio.dev674155.app695224;

/** Listener notified when the {@link TrackInfo} has loaded. */
final class Audio217128TrackInfoCallback implements TrackInfoListener {
	final Audio217128 outer;
		final AudioItem item;
	
		Audio217128TrackInfoCallback(Audio217128 outer,
				AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
	
		@Override
		public final void onTrackInfo(TrackInfo info) {
			outer.removeDialog(3);
			outer.trackInfoTask = null;
			
			outer.trackInfoTitle = item.title;
			// A null info clears artist, album and year to empty strings, so no values from a
			// previously shown track remain.
			if (info != null) {
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			// Always cleared, because this path never has shoutcast data.
			outer.trackInfoShoutcast = "";
			
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.pendingTrackInfoItem = null;
			// All text fields are set before the dialog is shown, so it opens with the current
			// track's details.
			outer.showDialog(2);
		}
	}
