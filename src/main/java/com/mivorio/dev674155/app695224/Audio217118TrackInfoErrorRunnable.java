/*
 * Runnable for the failure path of a track-info lookup on Audio217118. It drops dialog 3 and tells
 * the user with a toast instead of opening dialog 2.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217118TrackInfoErrorRunnable
    implements Runnable
{
    final Audio217118 audio;

    Audio217118TrackInfoErrorRunnable(Audio217118 audio)
    {
        this.audio = audio;
    }

    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; this replaces dialog 3 when no track info is available.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
