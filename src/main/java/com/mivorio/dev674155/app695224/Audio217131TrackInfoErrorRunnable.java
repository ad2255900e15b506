/*
 * Runnable for a failed track-info lookup on an Audio217131 screen; unlike the result paths, it
 * leaves trackInfoTask and pendingTrackInfoItem as they are.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217131TrackInfoErrorRunnable
		implements Runnable {
	final /* synthetic */ Audio217131 owner;

	Audio217131TrackInfoErrorRunnable(Audio217131 paramAudio217131) {
		this.owner = paramAudio217131;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Removes dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
