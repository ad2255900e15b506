/*
 * Handles a failed Audio217114 track lookup. Unlike the success paths, it calls none of
 * suspendStream, showStop or resetCurrentAudioItem, and it leaves the track fields and
 * showingTrackInfo unchanged.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217114TrackInfoErrorRunnable
    implements Runnable {
        final com.mivorio.dev674155.app695224.Audio217114 this$0;
        
        Audio217114TrackInfoErrorRunnable(com.mivorio.dev674155.app695224.Audio217114 audio217114) {
        this$0 = audio217114;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast reports that track info is unavailable.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
