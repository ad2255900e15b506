/*
 * Passes a MetadataTask lookup result for one AudioItem to Audio217129. ShoutcastInfo goes with
 * the item to showTrackInfoAndNotify, and an error may leave the url in lastBadHtml, depending on
 * its status code.
 */
package com.mivorio.dev674155.app695224;

final class Audio217129StreamInfoCallback implements MetadataTask.TrackCallback {
	final Audio217129 audio;
	final AudioItem item;

	Audio217129StreamInfoCallback(Audio217129 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo response) {
		audio.showTrackInfoAndNotify(item, response);
	}

	@Override
	public final void onError(String url, int statusCode) {
		switch(statusCode) {
		// Only codes -3 and -1 keep the url. All other codes are ignored.
		case -3:
		case -1:
			// keep the url for these error codes
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
