/*
 * Forwards one item's metadata lookup to Audio217104. A ShoutcastInfo goes with the item to
 * showTrackInfoDialog, and onError may store its string in lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217104StreamInfoCallback implements MetadataTask.TrackCallback
{
	final Audio217104 outer;
	final AudioItem item;
	
	Audio217104StreamInfoCallback(Audio217104 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo scInfo)
	{
		outer.showTrackInfoDialog(item, scInfo);
	}

	@Override
	public final void onError(String message, int errorType)
	{
		switch(errorType) {
		// Only these two error types keep the stream url (message); all others are ignored.
		case -1:
		case -3:
			// A later matching error overwrites the earlier value.
			outer.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
