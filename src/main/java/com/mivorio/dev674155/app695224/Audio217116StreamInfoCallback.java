/*
 * Implements ShoutcastInfoLoader.TrackCallback for Audio217116. onInfoLoaded passes the Shoutcast
 * info to access$3100, and onFailure never changes the screen, only possibly lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

/**
 * Bound to one item; loaded info is passed to the activity together with that item.
 */
final class Audio217116StreamInfoCallback implements ShoutcastInfoLoader.TrackCallback
{
    final Audio217116 this$0;
    final AudioItem item;
    
    Audio217116StreamInfoCallback(Audio217116 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.item = item;
        return;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo si) {
        Audio217116.access$3100(this.this$0, this.item, si);
        return;
    }
    
    @Override
    public final void onFailure(String html, int scHeadersCount) {
        // Only counts -1 and -3 keep the returned html in lastBadHtml; other failures are ignored.
        switch (scHeadersCount) {
            case -1:
            case -3:
                // Each match replaces whatever an earlier failure stored.
                this.this$0.lastBadHtml = html;
                return;
        }
        return;
    }
}
