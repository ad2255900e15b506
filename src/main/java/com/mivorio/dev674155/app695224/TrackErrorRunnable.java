/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
	
	private final Audio217102 activity;

	TrackErrorRunnable(final Audio217102 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
