/*
 * Runnable bound to an Audio217093 and an item. It closes dialog 3, stops the refresh progress and
 * starts the track-info monitor. It then opens dialog 2 with only the item's title and
 * description.
 */
package com.mivorio.dev674155.app695224;

final class Audio217093BasicInfoRunnable implements Runnable
{

	@Override
	public final void run()
	{
		// Fills only the title and description; the other fields are cleared before dialog 2 is
		// shown.
		activity.removeDialog(3);
		activity.stopRefreshProgress();
		activity.startTrackInfoMonitor();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio217093BasicInfoRunnable(Audio217093 audio217093, AudioItem audioitem)
	{
		activity = audio217093;
		item = audioitem;
	}

	final Audio217093 activity;
	final AudioItem item;
}
