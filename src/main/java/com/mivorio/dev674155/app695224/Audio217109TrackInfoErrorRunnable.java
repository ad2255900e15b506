/*
 * Runs when an Audio217109 track-info lookup fails. It sets no track-info fields and leaves
 * showingTrackInfo as it was, so dialog 2 is not opened.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and reports the error.
 */
final class Audio217109TrackInfoErrorRunnable implements Runnable {
    Audio217109TrackInfoErrorRunnable(Audio217109 audio217109) {
        owner = audio217109;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio217109 owner;

}
