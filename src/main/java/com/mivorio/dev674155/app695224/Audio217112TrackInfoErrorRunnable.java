/*
 * Handles a failed Audio217112 track lookup. It removes dialog 3 and shows a long toast, leaving
 * infoTask, pendingInfoItem and the track fields unchanged.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217112TrackInfoErrorRunnable
  implements Runnable
{
  final Audio217112 activity;

  Audio217112TrackInfoErrorRunnable(Audio217112 paramAudio217112)
  {
    this.activity = paramAudio217112;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
