/*
 * Failure path for a track-info lookup on Audio217120. No track fields change; dialog 3 is removed
 * and a long toast reports that track info could not be fetched.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217120TrackInfoErrorRunnable implements Runnable {
	final /* synthetic */ Audio217120 this$0;
	
	Audio217120TrackInfoErrorRunnable(Audio217120 this$0)
	{
		this.this$0 = this$0;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast, as the other track-info callbacks also do.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
