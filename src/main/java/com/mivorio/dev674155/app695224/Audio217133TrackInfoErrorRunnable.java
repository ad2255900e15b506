/*
 * Runnable for a failed track-info lookup on an Audio217133 screen: it closes dialog 3 and shows a
 * long toast, changing no track-info field.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217133TrackInfoErrorRunnable 
	implements Runnable {
	final Audio217133 audio;
	
	Audio217133TrackInfoErrorRunnable(final Audio217133 inAudio) {
		
		this.audio = inAudio;
	}
	
	@Override
	public final void run() {

		// dialog 3: fetching track info
		Audio217133TrackInfoErrorRunnable.this.audio.removeDialog(3);

		Toast.makeText(Audio217133TrackInfoErrorRunnable.this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
