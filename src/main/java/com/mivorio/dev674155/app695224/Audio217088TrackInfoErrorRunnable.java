/*
 * Failure counterpart for Audio217088's track-info lookup. It leaves every trackInfo field and
 * showingTrackInfo unchanged, and dialog 2 is never opened.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217088TrackInfoErrorRunnable implements Runnable {

  final Audio217088 outer;

  Audio217088TrackInfoErrorRunnable(Audio217088 this$) {
    outer = this$;
  }

  @Override
  public final void run() {
    // Failure path: removes dialog 3 and shows a toast without opening the track info dialog.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
