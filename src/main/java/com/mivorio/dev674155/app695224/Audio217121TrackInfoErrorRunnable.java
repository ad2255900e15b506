/*
 * Runs when track info for an item cannot be obtained on Audio217121. It removes dialog 3 and
 * shows a long toast, and it leaves the info fields and trackInfoReady as they were.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

//! dismisses the "waiting" dialog and reports that track info could not be retrieved
final class Audio217121TrackInfoErrorRunnable implements Runnable
{
	final Audio217121 audio;
	
	Audio217121TrackInfoErrorRunnable(Audio217121 p_audio) { audio = p_audio; }
	
	@Override
	public final void run()
	{
	    audio.removeDialog(3);
		// No track info is filled in here, so dialog 2 is not shown.
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();		     	
	}	        
}
