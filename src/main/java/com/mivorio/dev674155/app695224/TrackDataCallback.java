/*
 * Carries the outcome of a metadata lookup for one audio item back to its Audio217124 owner: track
 * info opens the owner's track info dialog, and some errors store the message on the owner.
 */
package com.mivorio.dev674155.app695224;

final class TrackDataCallback implements MetadataTask.TrackCallback {
    final Audio217124 owner;
    final AudioItem item;
    
    TrackDataCallback(Audio217124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo data) {
        // The item kept from construction is passed along, so the dialog shows the track this
        // lookup was started for.
        owner.showTrackInfoDialog(item, data);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the url in lastErrorHtml. Every other status is ignored.
        switch (status) {
            case -3:
            case -1:
                owner.lastErrorHtml = message;
                break;
        }
    }};
