/*
 * Handles a failed Audio217116 track lookup. It removes dialog 3 and shows a long toast, leaving
 * trackInfoTask, pendingTrackItem and the track-info fields unchanged.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217116TrackInfoErrorRunnable implements Runnable
{
    final Audio217116 owner;
    
    Audio217116TrackInfoErrorRunnable(Audio217116 audio) {
        super();
        this.owner = audio;
        return;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
