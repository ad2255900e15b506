/*
 * Passes the results of a track data request back to its `Audio217122` owner for one `AudioItem`.
 * Data goes to the static `setTrackData` along with the item; an error message is kept in
 * `owner.trackInfoError` only for codes -3 and -1, and other codes leave it unchanged.
 */
package com.mivorio.dev674155.app695224;

// --------------------------------------------------
final class AudioItemCallback implements TrackDataRequest.Callback
{
	// --------------------------------------------------
	final 	Audio217122	owner;
	final 	AudioItem 	item;
	
	// --------------------------------------------------
	AudioItemCallback(Audio217122 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	// --------------------------------------------------
	@Override
	public final void onTrackData(TrackData trackData)
	{
		// The item is passed along so the owner can tell which entry the data belongs to.
		Audio217122.setTrackData(owner, item, trackData);
	}
	
	// --------------------------------------------------
	@Override
	public final void onError(String message, int code)
	{
		// only these error codes keep the message
		switch (code)
		{
			case -3:
			case -1:
			{
				owner.trackInfoError = message;
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	// --------------------------------------------------
}
