/*
 * Adapts MetadataTask.TrackCallback for one item on Audio217111. Shoutcast info is forwarded with
 * that item to showTrackInfo, and onError only ever writes lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217111StreamInfoCallback implements MetadataTask.TrackCallback {
    final Audio217111 outer;
    final AudioItem item;

    Audio217111StreamInfoCallback(Audio217111 audio217111, AudioItem item) {
        outer = audio217111;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the stream url on the outer object; every other failure
        // status is ignored.
        switch (status) {
            case -3:
            case -1:
                // Case -3 falls through to -1. Because this assignment is the last statement in
                // the switch, no break is needed.
                outer.lastBadHtml = html;
        }
    }
}
