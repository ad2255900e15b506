/*
 * Passes the result of a MetadataTask lookup for one AudioItem to Audio217123. ShoutcastInfo goes
 * to showTrackInfo with the item, and an error may leave the url in lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217123StreamInfoCallback implements MetadataTask.TrackCallback {
	final Audio217123 owner;
	final AudioItem item;

	Audio217123StreamInfoCallback(Audio217123 audio217123, AudioItem audioItem) {
		owner = audio217123;
		item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the url in lastBadHtml; other codes are ignored.
		switch (error) {
		case -3: // Fall into...
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
