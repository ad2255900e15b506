/*
 * Delivers a ShoutcastRequester result for one AudioItem to Audio217127. ShoutcastInfo goes to
 * showTrackInfo with the item, and an error may store the HTML in the owner's lastBadHtml,
 * depending on its id.
 */
package com.mivorio.dev674155.app695224;

final class Audio217127StreamInfoCallback implements ShoutcastRequester.TrackCallback {

    final Audio217127 owner;

    final AudioItem item;

    Audio217127StreamInfoCallback(final Audio217127 activity, final AudioItem item)
    {
        super();
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorId)
    {
        // Only error ids -3 and -1 keep the HTML on the owner; all other ids are ignored.
        switch (errorId) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }
}
