/*
 * Implements MetadataTask.TrackCallback for one item on Audio217115. onTrackInfo hands the
 * Shoutcast info and that item to access$3100, and onError can only replace lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217115StreamInfoCallback implements MetadataTask.TrackCallback {
    final Audio217115 owner;
    final AudioItem item;

    Audio217115StreamInfoCallback(Audio217115 paramAudio217115, AudioItem paramAudioItem) {
        owner = paramAudio217115;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
        // The item given at construction is passed, so the result stays paired with it.
        Audio217115.access$3100(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
    	// Only codes -3 and -1 keep the returned HTML on the owner. Other codes are ignored.
    	switch (errorCode) {
	    	case -3:
	    	case -1:
	    		owner.lastBadHtml = html;
	    		break;
	    	default:
	    		break;
    	}

    }
}
