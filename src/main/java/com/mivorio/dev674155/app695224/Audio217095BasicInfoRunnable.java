/*
 * Runnable bound to one Audio217095 and one item. After closing dialog 3 it calls access$5100 and
 * access$5300 before writing the fields, and access$4900 after them, then sets the flag and opens
 * dialog 2.
 */
package com.mivorio.dev674155.app695224;

/**
 * Used when no track info is available: shows dialog 2 with only the item's title and description
 * and clears the other fields.
 */
final class Audio217095BasicInfoRunnable implements Runnable {
	final Audio217095 outer;
	final AudioItem item;
	
	Audio217095BasicInfoRunnable(Audio217095 audio217095, AudioItem ai) {
		outer = audio217095;
		item = ai;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio217095.access$5100(outer);
		Audio217095.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio217095.access$4900(outer);
    	outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
