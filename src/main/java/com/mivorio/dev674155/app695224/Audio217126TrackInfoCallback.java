/*
 * On a successful MetadataTask lookup, the ShoutcastInfo goes to showTrackInfo together with the
 * AudioItem captured at construction. On an error, the url may be stored in the screen's
 * lastBadHtml, depending on the result code.
 */
package com.mivorio.dev674155.app695224;

/**
 * Passes metadata results for one item on to the Audio217126 screen.
 */
final class Audio217126TrackInfoCallback implements MetadataTask.TrackCallback {
    final AudioItem item;
    final Audio217126 outer;

    Audio217126TrackInfoCallback(final Audio217126 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        // Passing the captured item keeps the info paired with the item the lookup was made for.
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String url, final int result) {
        // Only result codes -3 and -1 store the url. All other codes leave lastBadHtml as it was.
        switch (result) {
            case -3:
            case -1:
                // Remember the url for these result codes
                this.outer.lastBadHtml = url;
                break;
        }
    }
}
