/*
 * Handles a failed Audio217110 track lookup. Unlike the success callback, it leaves trackInfoTask,
 * pendingTrackItem and every track-info field untouched and opens no dialog.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217110TrackInfoErrorRunnable implements Runnable {
	
    final Audio217110 audio;
    
    Audio217110TrackInfoErrorRunnable(Audio217110 audio) {
    	this.audio = audio;
    }

    @Override
    public final void run()
    {
    	// Dialog 3 is removed before the message shows. Length 1 is Toast.LENGTH_LONG.
    	audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
