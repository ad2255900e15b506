/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio217117 owner;

	TrackInfoErrorTask(Audio217117 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
