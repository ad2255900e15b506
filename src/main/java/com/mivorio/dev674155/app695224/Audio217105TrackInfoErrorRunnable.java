/*
 * Runnable for Audio217105's failed track-info lookup. It removes dialog 3 and shows a toast,
 * changing no info field.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217105TrackInfoErrorRunnable implements Runnable {
   final Audio217105 audio;

   Audio217105TrackInfoErrorRunnable(Audio217105 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
