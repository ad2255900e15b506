/*
 * Applies a finished track lookup to Audio217116. It nulls trackInfoTask and fills the track-info
 * fields from the item and the optional TrackInfo. It resets trackInfoScrollY, clears
 * pendingTrackItem and shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217116TrackInfoCallback implements TrackInfoListener
{
    final Audio217116 owner;
    final AudioItem item;
    
    Audio217116TrackInfoCallback(Audio217116 audio, AudioItem item) {
        super();
        this.owner = audio;
        this.item = item;
        return;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. Artist, album and year fall back to empty
     * strings when ti is null. The shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.owner.removeDialog(3);
        // trackInfoTask is dropped right after dialog 3 is removed, for null and non-null results
        // alike.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = item.title;
        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        // The scroll position is reset to 0 for every result.
        this.owner.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog so the dialog is built with the fields filled
        // above.
        this.owner.showingTrackInfo = true;
        // pendingTrackItem is nulled after the flag is set and just before dialog 2 is requested.
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
        return;
    }
}
