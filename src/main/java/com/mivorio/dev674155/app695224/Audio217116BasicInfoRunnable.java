/*
 * Opens dialog 2 for one item on Audio217116 without a tag lookup. Dialog 3 is removed,
 * access$5100 and access$5300 run, and the six track-info fields are assigned. Then access$4900
 * runs and showingTrackInfo is set.
 */
package com.mivorio.dev674155.app695224;

final class Audio217116BasicInfoRunnable implements Runnable
{
    final Audio217116 this$0;
    final AudioItem item;
    
    Audio217116BasicInfoRunnable(Audio217116 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.item = item;
        return;
    }
    
    /**
     * Same result as having no tag info: the title and description come from the item, and artist,
     * album, year and shoutcast are blank.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Both access calls come before the assignments, and access$4900 comes after them, the
        // same order used by the other basic-info runnables.
        Audio217116.access$5100(this.this$0);
        Audio217116.access$5300(this.this$0);
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        Audio217116.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        return;
    }
}
