/*
 * Handles a failed Audio217115 track lookup. It removes dialog 3 and shows a long toast, leaving
 * infoTask, pendingItem and the track fields as they were.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217115TrackInfoErrorRunnable implements Runnable {
    final Audio217115 owner;

    Audio217115TrackInfoErrorRunnable(Audio217115 paramAudio217115) {
        owner = paramAudio217115;
    }

    @Override
    public final void run() {
        // The progress dialog is dismissed before the failure toast is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
