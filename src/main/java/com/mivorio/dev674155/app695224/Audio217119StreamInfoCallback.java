/*
 * Forwards a Shoutcast lookup for one AudioItem to Audio217119. Successful info goes to
 * showShoutcastInfo together with the item, and an error may store the response text on the
 * screen.
 */
package com.mivorio.dev674155.app695224;

final class Audio217119StreamInfoCallback implements MetadataTask.TrackCallback {
	final Audio217119 outer;
	final AudioItem item;
	
	Audio217119StreamInfoCallback(Audio217119 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		outer.showShoutcastInfo(item, info);
	}
	
	@Override
	public final void onError(String response, int code) {
		// Only codes -3 and -1 keep the response in outer.lastBadHtml. Every other code is
		// ignored.
		switch(code) {
		case -3: 
		case -1: 
			this.outer.lastBadHtml = response;
			break;
		default:
			break;
		}
	}
}
