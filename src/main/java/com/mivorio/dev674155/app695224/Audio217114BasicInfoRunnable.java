/*
 * Opens dialog 2 for one item on Audio217114 with no lookup data. Dialog 3 is removed and
 * suspendStream and resetCurrentAudioItem run. The track fields take the item's title and
 * description, with the rest blank, and then showStop runs.
 */
package com.mivorio.dev674155.app695224;

final class Audio217114BasicInfoRunnable
    implements Runnable {
        final /* synthetic */ AudioItem val$item;
        final /* synthetic */ com.mivorio.dev674155.app695224.Audio217114 this$0;
        
        Audio217114BasicInfoRunnable(com.mivorio.dev674155.app695224.Audio217114 audio217114, AudioItem audioitem)
    {
        this$0 = audio217114;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // This mirrors the track-info listener without info: artist, album, year and shoutcast are
        // blanked. resetCurrentAudioItem runs before the fields are set here.
        this$0.removeDialog(3);
        this$0.suspendStream();
        this$0.resetCurrentAudioItem();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // showStop runs after every field is set and before showingTrackInfo becomes true.
        this$0.showStop();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
