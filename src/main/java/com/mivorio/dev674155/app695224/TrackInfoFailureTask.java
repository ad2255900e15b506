/*
 * Runnable that, when run, removes the owner's dialog 3 and then shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio217124 owner;
    
    TrackInfoFailureTask(Audio217124 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Show that the track info cannot be downloaded.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }};
