/*
 * Passes metadata-task results for one item to the activity: station info is shown for that item,
 * and for error codes -1 and -3 the raw meta text is kept in lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class MetadataCallback implements MetadataTask.TrackCallback {
	final Audio217107 activity;
	final AudioItem item;
	
	MetadataCallback(Audio217107 act, AudioItem it) {
		activity = act;
		item = it;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String meta, int metaint) {
		switch(metaint) {
		case -1:
		case -3:
			activity.lastBadHtml = meta;
			break;
		default:
			break;
		}
	}
}
