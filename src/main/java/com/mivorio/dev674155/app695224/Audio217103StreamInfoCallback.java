/*
 * Sends one item's metadata lookup outcome to Audio217103. A ShoutcastInfo goes to showTrackInfo
 * with the item, and onError may keep its string in lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217103StreamInfoCallback implements MetadataTask.TrackCallback {
	final Audio217103 owner;
	final AudioItem item;
	
	Audio217103StreamInfoCallback(Audio217103 audio217103, AudioItem item) {
		owner = audio217103;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String htmlPage, int errorCode) {
		// Only codes -3 and -1 keep the stream url (htmlPage) in lastBadHtml. Other codes are ignored.
		switch (errorCode) {
		case -3:
	    case -1:
			owner.lastBadHtml = htmlPage;
			break;
		}
	}	
}
