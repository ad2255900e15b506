/*
 * Connects a MetadataTask lookup for one AudioItem to Audio217128. onItemLoaded passes the
 * ShoutcastInfo and the item to showTrackInfoDialog, and onStatusChanged may keep the page HTML in
 * lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

/** Listener notified when track information has loaded or its status changed. */
final class Audio217128StreamInfoCallback implements MetadataTask.TrackCallback {
	final Audio217128 outer;
		final AudioItem item;
	
		Audio217128StreamInfoCallback(Audio217128 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
	
		@Override
		public final void onItemLoaded(ShoutcastInfo info) {
			outer.showTrackInfoDialog(item, info);
		}
	
		@Override
		public final void onStatusChanged(String html, int status) {
			// Only statuses -3 and -1 record the page. Any other status leaves lastBadHtml
			// unchanged.
			switch (status) {
				case -3:
				case -1:
					outer.lastBadHtml = html;
					break;
			}
		}
	}
