/*
 * Passes one item's stream lookup outcome to Audio217093. onResult forwards the ShoutcastInfo with
 * the item to showTrackInfo, and onStatusChanged may record its text in lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217093StreamInfoCallback implements MetadataTask.TrackCallback
{

	Audio217093StreamInfoCallback(Audio217093 audio217093, AudioItem audioitem)
	{
		activity = audio217093;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		activity.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onStatusChanged(String s, int i)
	{
		// Codes -3 and -1 keep the accompanying text in lastBadHtml; every other code is ignored.
		switch (i)
		{
		case -3:
		case -1:
			activity.lastBadHtml = s;
			break;
		default:
			break;
		}
	}

	final Audio217093 activity;
	final AudioItem item;
}
