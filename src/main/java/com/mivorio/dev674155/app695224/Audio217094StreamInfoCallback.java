/*
 * Routes one item's stream metadata to Audio217094. A ShoutcastInfo result goes to showTrackInfo
 * with the item, and some errors keep the string in lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217094StreamInfoCallback implements TrackCallback {
	final Audio217094 audio;
	final AudioItem item;
	
	Audio217094StreamInfoCallback(Audio217094 instance, AudioItem audioItem) {
		audio = instance;
		item = audioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL. All other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			// No break is needed, since this is the last statement in the switch.
			audio.lastBadHtml = url;
		}
	}
}
