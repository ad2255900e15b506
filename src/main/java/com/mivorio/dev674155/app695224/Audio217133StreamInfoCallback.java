/*
 * Callback for a metadata lookup of one stream item on an Audio217133 screen: shoutcast info is
 * passed to showStreamTrackInfo with the item captured at construction, so the info is always
 * shown against the item the lookup began for.
 */
package com.mivorio.dev674155.app695224;

final class Audio217133StreamInfoCallback 
	implements MetadataTask.TrackCallback {
	
	final Audio217133 audio;

	final AudioItem item;

	Audio217133StreamInfoCallback(final Audio217133 inAudio, final AudioItem item) {
		
		this.audio = inAudio;
		
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {

		Audio217133StreamInfoCallback.this.audio.showStreamTrackInfo(Audio217133StreamInfoCallback.this.item, shoutcastInfo);
	}

	/**
	 * Errors show nothing to the user. Only codes -3 and -1 store the url, replacing any earlier
	 * lastBadHtml.
	 */
	@Override
	public final void onError(final String result, final int responseCode) {
		
		switch (responseCode) {

		// keep the url for these result codes
		case -3:
		case -1:
			Audio217133StreamInfoCallback.this.audio.lastBadHtml = result;
			break;

		default:
			break;
		}
	}
}
