/*
 * Completes a track lookup for Audio217110. It drops the task reference, fills the track-info
 * fields from the item and the optional TrackInfo, resets the scroll and pending state, then shows
 * dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217110TrackInfoCallback implements TrackInfoListener {
	
    final Audio217110 audio;
    final AudioItem item;
    
    Audio217110TrackInfoCallback(Audio217110 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	audio.removeDialog(3);
    	// trackInfoTask is nulled as soon as any result arrives, a null trackinfo included, before
    	// any field is written.
    	audio.trackInfoTask = null;
    	// All track fields are filled before dialog 2 is shown. A null trackinfo leaves artist,
    	// album and year blank.
    	audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
        	audio.trackInfoArtist = trackinfo.artist;
        	audio.trackInfoAlbum = trackinfo.album;
        	audio.trackInfoYear = trackinfo.year;
        } else
        {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank for this listener.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // trackInfoScrollY is set to 0 for every new result. pendingTrackItem is nulled just
        // before dialog 2 is requested.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
