/*
 * Runnable for a failed track-info lookup in Audio217104. No track field or showingTrackInfo value
 * is changed.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217104TrackInfoErrorRunnable implements Runnable
{
	final Audio217104 outer;

	Audio217104TrackInfoErrorRunnable(Audio217104 audio) {
		outer = audio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows a long toast instead of track info.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
