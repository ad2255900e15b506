/*
 * Handles a failed track-info lookup on Audio217119 by removing dialog 3 and showing a long toast.
 * Dialog 2 is not opened.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217119TrackInfoErrorRunnable implements Runnable {
    final Audio217119 outer;

    Audio217119TrackInfoErrorRunnable(Audio217119 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
