/*
 * Shows dialog 2 for one item on Audio217110 without any lookup result. It removes dialog 3,
 * copies the item's title and description, and blanks the artist, album, year and Shoutcast
 * fields.
 */
package com.mivorio.dev674155.app695224;

final class Audio217110BasicInfoRunnable implements Runnable {
	
    final Audio217110 audio;
    final AudioItem item;
    
    Audio217110BasicInfoRunnable(Audio217110 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run()
    {
    	// Same result as a lookup that found nothing: only the title and description are set.
    	audio.removeDialog(3);
        Audio217110.access$5100(audio);
        Audio217110.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // access$4900 runs after all six fields are assigned, and before showingTrackInfo is set
        // and dialog 2 is shown.
        Audio217110.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
