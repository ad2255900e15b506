/*
 * Completes a track-info lookup for one AudioItem on Audio217120. It removes dialog 3, copies
 * title and description from the item and artist, album and genre from the TrackInfo, then shows
 * dialog 2. trackComment is set to an empty string on every call, and trackInfoDialogShown is set
 * true before the dialog is shown.
 */
package com.mivorio.dev674155.app695224;

final class Audio217120TrackInfoCallback
	implements TrackInfoListener
{
	final /* synthetic */ Audio217120 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio217120TrackInfoCallback(Audio217120 this$0, AudioItem paramAudioItem)
	{
		this.this$0 = this$0;
		val$item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio217120.access$5100(this$0);
		this$0.trackTitle = val$item.title;
		// A null result blanks artist, album and genre, so the previous track's values are not
		// shown.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = val$item.description;
		Audio217120.access$4900(this$0);
		this$0.trackInfoDialogShown = true;
		Audio217120.access$5300(this$0);
		// All track fields are set before showDialog(2), so the dialog reads this item's values.
		this$0.showDialog(2);
	}
}
