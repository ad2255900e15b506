/*
 * Removes dialog 3 on Audio217129 and shows a long toast when track info is unavailable, leaving
 * every track field unchanged.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217129TrackInfoErrorRunnable implements Runnable {
	final Audio217129 audio;

	Audio217129TrackInfoErrorRunnable(Audio217129 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
