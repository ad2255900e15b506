/*
 * Relays one item's metadata lookup to Audio217095. A ShoutcastInfo result is passed with the item
 * to showTrackInfo, and onError may keep its string in lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217095StreamInfoCallback implements MetadataTask.TrackCallback {
	final Audio217095 outer;
	final AudioItem item;
	
	Audio217095StreamInfoCallback(Audio217095 audio217095, AudioItem ai) {
		outer = audio217095;
		item = ai;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the URL in lastBadHtml; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				// A later matching error replaces the value stored by an earlier one.
				outer.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
