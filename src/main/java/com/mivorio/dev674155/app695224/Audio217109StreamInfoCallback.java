/*
 * Acts as a MetadataTask.TrackCallback for one Audio217109 and one AudioItem. A success forwards
 * the info to showTrackInfo, and onError can only change lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

/**
 * Receives the Shoutcast metadata result for one item.
 */
final class Audio217109StreamInfoCallback implements MetadataTask.TrackCallback {

	final AudioItem item;
	final Audio217109 owner;

	@Override
	public final void onShoutcastInfo(ShoutcastInfo sinfo) {
		// The result is paired with the item fixed at construction.
		owner.showTrackInfo(item, sinfo);
	}

	@Override
	public final void onError(String url, int httpResponseCode) {
		// Only codes -1 and -3 keep the stream's url in lastBadHtml. Any other code is ignored.
		switch(httpResponseCode) {
		case -1:
		case -3:
			owner.lastBadHtml = url;
			break;
		}
	}

	Audio217109StreamInfoCallback(Audio217109 audio217109, AudioItem audioitem) {
		owner = audio217109;
		item = audioitem;
	}
}
