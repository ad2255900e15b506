/*
 * Failure path for a track-info lookup on Audio217123. It changes no trackInfo fields and leaves
 * metadataTask and pendingTrackItem as they are.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217123TrackInfoErrorRunnable implements java.lang.Runnable {
	final Audio217123 owner;

	Audio217123TrackInfoErrorRunnable(Audio217123 audio217123) {
		owner = audio217123;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and reports the failure with a long toast only.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
