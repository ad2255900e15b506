/*
 * Runnable that removes dialog 3 on Audio217096 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class AudioActivityToastTask implements Runnable {
    final Audio217096 outer;

    AudioActivityToastTask(Audio217096 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
