/*
 * Reports a failed info lookup on Audio217127. None of the info fields, showingInfo or the pending
 * info are touched, and prepareInfoDialog is not called.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

final class Audio217127TrackInfoErrorRunnable implements Runnable {

    final Audio217127 owner;

    Audio217127TrackInfoErrorRunnable(final Audio217127 activity)
    {
        super();
        owner = activity;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a long toast instead of the info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
