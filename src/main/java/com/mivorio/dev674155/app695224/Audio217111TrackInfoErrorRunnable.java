/*
 * Handles a failed Audio217111 track lookup. It removes dialog 3 and shows a long toast, leaving
 * trackInfoTask, pendingTrackInfoItem and the track-info fields as they were.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217111TrackInfoErrorRunnable implements Runnable {
    final Audio217111 outer;

    Audio217111TrackInfoErrorRunnable(Audio217111 audio217111) {
        outer = audio217111;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay up after the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
