/*
 * Handles a failed track-info request: removes dialog 3 on the Audio217126 instance and shows a
 * long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class InfoFailedRunnable implements Runnable {
    final Audio217126 outer;

    InfoFailedRunnable(final Audio217126 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
