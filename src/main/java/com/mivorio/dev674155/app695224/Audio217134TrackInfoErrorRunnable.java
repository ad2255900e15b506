/*
 * Runnable for a failed track-info lookup on an Audio217134 screen: it closes dialog 3, shows a
 * long toast and changes no field.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217134TrackInfoErrorRunnable implements Runnable {
	
	final Audio217134 owner;

	Audio217134TrackInfoErrorRunnable(Audio217134 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
