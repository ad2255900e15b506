/*
 * Handles a failed Audio217113 track lookup. Unlike both success paths, it calls none of
 * removeTrackInfoCallbacks, autoPauseIfNotPaused or checkShoutcastAsync.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

/**
 * Called when track info cannot be retrieved.
 */
final class Audio217113TrackInfoErrorRunnable implements Runnable {
	final Audio217113 activity;

	Audio217113TrackInfoErrorRunnable(Audio217113 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed. No track info fields are set and dialog 2 is not shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
