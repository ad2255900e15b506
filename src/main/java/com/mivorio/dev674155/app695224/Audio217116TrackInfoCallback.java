package com.mivorio.dev674155.app695224;

final class Audio217116TrackInfoCallback implements TrackInfoListener
{
    final Audio217116 this$0;
    final AudioItem item;
    
    Audio217116TrackInfoCallback(Audio217116 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.item = item;
        return;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. Artist, album and year fall back to empty
     * strings when ti is null. The shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = item.title;
        if (ti != null) {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum = ti.album;
            this.this$0.trackInfoYear = ti.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog so the dialog is built with the fields filled
        // above.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
        return;
    }
}
