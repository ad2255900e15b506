package com.mivorio.dev674155.app695224;

/**
 * Receives the Shoutcast metadata result for one item.
 */
final class Audio217109StreamInfoCallback implements MetadataTask.TrackCallback {

	final AudioItem val$item;
	final Audio217109 this$0;

	@Override
	public final void onShoutcastInfo(ShoutcastInfo sinfo) {
		this$0.showTrackInfo(val$item, sinfo);
	}

	@Override
	public final void onError(String url, int httpResponseCode) {
		// Only codes -1 and -3 keep the stream's url in lastBadHtml. Any other code is ignored.
		switch(httpResponseCode) {
		case -1:
		case -3:
			this$0.lastBadHtml = url;
			break;
		}
	}

	Audio217109StreamInfoCallback(Audio217109 audio217109, AudioItem audioitem) {
		this$0 = audio217109;
		val$item = audioitem;
	}
}
