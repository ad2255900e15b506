/*
 * Callback for a metadata lookup of one stream item on an Audio217134 screen: shoutcast info goes
 * to showTrackInfo with the item captured at construction, and errors are never shown to the user.
 */
package com.mivorio.dev674155.app695224;

final class Audio217134StreamInfoCallback implements MetadataTask.TrackCallback {
	
	final Audio217134 owner;
	
	final AudioItem item;

	Audio217134StreamInfoCallback(Audio217134 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo sc) {
		owner.showTrackInfo(item, sc);
	}

	@Override
	public final void onMetadataError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code leaves
		// the previous value.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
	
}
