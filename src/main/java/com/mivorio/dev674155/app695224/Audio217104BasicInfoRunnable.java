/*
 * Runnable bound to an Audio217104 and an item. After closing dialog 3 it calls resetTrackInfo and
 * clearTrackInfoFields and writes the fields. It then calls refreshTrackInfoViews and opens dialog
 * 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217104BasicInfoRunnable implements Runnable
{
	final Audio217104 outer;
	final AudioItem item;
	
	Audio217104BasicInfoRunnable(Audio217104 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 using only the item's title and description, leaving the other fields
		// blank.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// clearTrackInfoFields runs here before the assignments, but after them in the track-info
		// callback.
		outer.clearTrackInfoFields();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
