/*
 * Failure counterpart to Audio217095's track-info callback. It is bound to the activity only,
 * since this path reads no item data.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217095TrackInfoErrorRunnable implements Runnable {
	final Audio217095 outer;
	
	Audio217095TrackInfoErrorRunnable(Audio217095 audio217095) {
		outer = audio217095;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Only closes dialog 3 and shows a message; no track fields change.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
