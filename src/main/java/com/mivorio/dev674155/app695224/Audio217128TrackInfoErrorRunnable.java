/*
 * Failure path for a track-info lookup on Audio217128. No trackInfo fields change, trackInfoTask
 * is left as it is, and a long toast is shown.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217128TrackInfoErrorRunnable implements Runnable { final Audio217128 outer;

		Audio217128TrackInfoErrorRunnable(Audio217128 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed before the toast, so it does not stay on screen.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
