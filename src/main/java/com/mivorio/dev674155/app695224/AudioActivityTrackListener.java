/*
 * Callback that hands resolved track data, together with its item, to Audio217096 and records
 * download error messages on the activity.
 */
package com.mivorio.dev674155.app695224;

final class AudioActivityTrackListener implements ExpansionCallbacks.Callback {
    final Audio217096 outer;
    final AudioItem item;

    AudioActivityTrackListener(Audio217096 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(TrackData trackData) {
        // The item kept at construction is passed along, so the activity knows which entry the
        // data belongs to.
        Audio217096.access$3100(outer, item, trackData);
    }

    @Override
    public final void onDownloadError(String error, int stage) {
        // the error message is kept only for these stages
        switch(stage) {
            case -3:
            case -1:
                outer.errorMessage = error;
                return;
            // Errors from other stages are dropped, and errorMessage keeps whatever value it had
            // before.
            default:
                return;
        }
    }
}
