/*
 * Fills the owner's track fields when track info arrives, taking artist, album and year from the
 * `TrackInfo` and title and description from the item. It closes dialog 3 first and shows dialog 2
 * last. Unlike `AudioItemRunnable`, it resets playback after the display refresh rather than
 * before.
 */
package com.mivorio.dev674155.app695224;

// --------------------------------------------------
final class AudioItemTrackInfoListener implements TrackInfoListener
{
	// --------------------------------------------------
	final	Audio217122	owner;
	final	AudioItem	item;
	
	// --------------------------------------------------
	AudioItemTrackInfoListener(Audio217122 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// --------------------------------------------------
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);

		Audio217122.clearTrackFields(owner);

		owner.trackTitle = item.title;

		// A null `trackInfo` leaves artist, album and year as empty strings, the same as
		// `AudioItemRunnable`.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackComment = "";
		owner.trackDescription = item.description;
		
		Audio217122.refreshDisplay(owner);
		owner.trackInfoLoaded = true;
		Audio217122.resetPlayback(owner);
		
		owner.showDialog(2);		
	}
	
	// --------------------------------------------------
}
