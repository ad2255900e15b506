/*
 * Bound to the activity only, since the failure path reads no item data. It leaves all track
 * fields and showingTrackInfo as they were.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio217103TrackInfoErrorRunnable implements Runnable {
	final Audio217103 owner;
	
	Audio217103TrackInfoErrorRunnable(Audio217103 audio217103) {
		owner = audio217103;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
