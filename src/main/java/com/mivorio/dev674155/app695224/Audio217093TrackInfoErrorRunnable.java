/*
 * Runnable for a failed track-info lookup in Audio217093; it changes no track fields and never
 * opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217093TrackInfoErrorRunnable implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Removes dialog 3 first. 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audio217093TrackInfoErrorRunnable(Audio217093 audio217093)
	{
		activity = audio217093;
	}

	final Audio217093 activity;
}
