/*
 * Routes one item's metadata lookup to Audio217108. A ShoutcastInfo result goes to showTrackInfo
 * with the item, and onError may keep its string in lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217108StreamInfoCallback implements MetadataTask.TrackCallback {
    final Audio217108 audio;
    final AudioItem item;

    Audio217108StreamInfoCallback(Audio217108 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo si) {
        // The bound item is passed along with the result, so showTrackInfo receives both the entry
        // and its metadata.
        audio.showTrackInfo(this.item, si);
    }

    @Override
    public final void onError(String description, int status) {
        switch (status) {
            case -3:
            case -1: {
                // Only statuses -3 and -1 keep the stream url (description) as lastBadHtml; every other
                // status is ignored.
                audio.lastBadHtml = description;
                break;
            }
            default:
                break;
        }
    }
}
