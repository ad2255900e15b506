/*
 * Error path of a track-info lookup on an Audio217130 screen; run() touches nothing but the owner,
 * which also serves as the Context for the long toast.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217130TrackInfoErrorRunnable implements Runnable {
	final Audio217130 owner;
    
	Audio217130TrackInfoErrorRunnable(Audio217130 audio217130) {
		this.owner = audio217130;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown instead of opening the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
