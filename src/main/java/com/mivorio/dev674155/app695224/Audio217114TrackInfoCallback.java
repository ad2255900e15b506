/*
 * Applies a finished track lookup to Audio217114. It removes dialog 3, suspends the stream and
 * fills the track fields from the item and the optional TrackInfo. It then calls showStop, sets
 * showingTrackInfo, resets the current audio item and shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217114TrackInfoCallback implements TrackInfoListener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ com.mivorio.dev674155.app695224.Audio217114 this$0;
    
    Audio217114TrackInfoCallback(com.mivorio.dev674155.app695224.Audio217114 audio217114, AudioItem audioitem)
    {
        this$0 = audio217114;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed and the stream suspended before fields are set and dialog 2 is
        // shown.
        this$0.removeDialog(3);
        this$0.suspendStream();
        this$0.trackTitle = val$item.title;
        // A null info blanks artist, album and year. The shoutcast text is always cleared and the
        // description always comes from the item.
        if(info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.showStop();
        this$0.showingTrackInfo = true;
        // Here resetCurrentAudioItem runs after the fields are set, while the basic-info runnable
        // calls it before them. Both call it before showDialog(2).
        this$0.resetCurrentAudioItem();
        this$0.showDialog(2);
    }
}
