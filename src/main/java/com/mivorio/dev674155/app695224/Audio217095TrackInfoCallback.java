/*
 * Listener for one item's track info in Audio217095. It closes dialog 3 and calls access$5100. It
 * fills the fields from the item, and from info when not null, then calls access$4900 and sets
 * showingTrackInfo. Last it calls access$5300 and opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217095TrackInfoCallback implements TrackInfoListener {
	final Audio217095 outer;
	final AudioItem item;
	
	Audio217095TrackInfoCallback(Audio217095 audio217095, AudioItem ai) {
		outer = audio217095;
		item = ai;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio217095.access$5100(outer);
		outer.trackInfoTitle = item.title;
    	// A null info blanks artist, album and year, so values from a previously shown track do
    	// not remain.
    	if(null != info) {
    		outer.trackInfoArtist = info.artist;
    		outer.trackInfoAlbum = info.album;
    		outer.trackInfoYear = info.year;
    	} else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	// The shoutcast field is always cleared on this path.
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	Audio217095.access$4900(outer);
    	outer.showingTrackInfo = true;
    	// Unlike the basic-info runnable, access$5300 runs here after the fields are set rather
    	// than before them.
    	Audio217095.access$5300(outer);
        outer.showDialog(2);
	}
}
