package com.mivorio.dev674155.app695224;

final class Audio217104TrackInfoCallback implements TrackInfoListener
{
	final Audio217104 outer;
	final AudioItem item;
	
	Audio217104TrackInfoCallback(Audio217104 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.clearTrackInfoFields();
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blank; title and description always come
		// from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
 		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
