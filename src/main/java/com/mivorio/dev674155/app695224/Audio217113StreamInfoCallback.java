/*
 * Ties ShoutcastReader.TrackCallback to one item on Audio217113. Shoutcast info goes to
 * updateShoutcastTitle together with that item, and onError only ever touches lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

import com.mivorio.dev674155.app695224.ShoutcastReader.TrackCallback;

/**
 * Called with Shoutcast info.
 */
final class Audio217113StreamInfoCallback implements TrackCallback {
	final Audio217113 activity;
	final AudioItem item;

	Audio217113StreamInfoCallback(Audio217113 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// The item fixed at construction is passed along with the info.
		activity.updateShoutcastTitle(item, info);
	}

	@Override
	public final void onError(String html, int role) {
		// Remember the HTML for these error codes.
		switch (role) {
		// Only roles -3 and -1 keep the HTML in lastBadHtml. Every other role is ignored.
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
