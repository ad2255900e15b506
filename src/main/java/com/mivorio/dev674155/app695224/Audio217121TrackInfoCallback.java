/*
 * Builds the track-info dialog on Audio217121 from a finished lookup for one AudioItem. It removes
 * dialog 3, copies title and description from the item and artist, album and details from the
 * TrackInfo when there is one. It then runs the screen's access$ helpers, sets trackInfoReady and
 * shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

//! Web retrieval callback       
final class Audio217121TrackInfoCallback implements TrackInfoCallback
{
	final Audio217121 audio;
	final AudioItem item;
	
	Audio217121TrackInfoCallback(Audio217121 p_audio, AudioItem p_item) { audio = p_audio; item = p_item; }
  
	/**
	 * tidata may be null; then artist, album and details are blanked and only the playlist entry's
	 * title and description show.
	 */
	@Override
    public final void onTrackInfo(TrackInfo tidata) {
        // successfully retrieved
                    
        // dismiss "waiting" dialog
        audio.removeDialog(3);

    	Audio217121.access$5100(audio);

		// get main track info
        audio.infoTitle = item.title;
        if (tidata != null)
        {
	        audio.infoArtist = tidata.artist;
	        audio.infoAlbum = tidata.album;
			audio.infoDetails = tidata.details;
        }
        else
        {
	        audio.infoArtist = "";
	        audio.infoAlbum = "";
	        audio.infoDetails = "";
        }
	
        // infoSubtitle is set to an empty string on both branches, so the lookup result never
        // supplies it.
        audio.infoSubtitle = "";
        audio.infoDescription = item.description;

	    Audio217121.access$4900(audio);
        
        // Set before showDialog(2) is called.
        audio.trackInfoReady = true;

    	Audio217121.access$5300(audio);

        audio.showDialog(2);        	                 	                
    }             
}
