/*
 * Listener for one item's track info in Audio217093. It stops the refresh progress and copies
 * title and description from the item. Artist, album and year come from the result, or are blanked
 * when it is null. Then it calls showTrackInfo, starts the track-info monitor and opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217093TrackInfoCallback implements TrackInfoListener
{

	Audio217093TrackInfoCallback(Audio217093 audio217093, AudioItem audioitem)
	{
		activity = audio217093;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.stopRefreshProgress();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, whether or not track info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfo();
		activity.showingTrackInfo = true;
		activity.startTrackInfoMonitor();
		activity.showDialog(2);
	}

	final Audio217093 activity;
	final AudioItem item;
}
