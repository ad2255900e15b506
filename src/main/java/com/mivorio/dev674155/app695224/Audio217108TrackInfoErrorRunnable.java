/*
 * Handles a failed track-info request for one Audio217108: it removes dialog 3, then shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217108TrackInfoErrorRunnable implements Runnable {
    final Audio217108 audio;

    Audio217108TrackInfoErrorRunnable(Audio217108 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No info dialog is shown on this path.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
