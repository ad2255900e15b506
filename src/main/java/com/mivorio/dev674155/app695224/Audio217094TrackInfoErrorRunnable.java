/*
 * Runnable for Audio217094's failed track-info lookup. It leaves the track fields and
 * showingTrackInfo untouched.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217094TrackInfoErrorRunnable implements Runnable {
	final Audio217094 audio;
	
	Audio217094TrackInfoErrorRunnable(Audio217094 instance) {
		audio = instance;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
