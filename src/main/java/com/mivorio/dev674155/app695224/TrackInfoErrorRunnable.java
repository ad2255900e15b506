/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
		final Audio217107 activity;
		
		TrackInfoErrorRunnable(Audio217107 act) {
			activity = act;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
