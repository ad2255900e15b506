/*
 * Shows dialog 2 on Audio217121 with only the AudioItem's title and description, after removing
 * dialog 3. The helpers access$5100 and access$5300 run before the fields are filled and
 * access$4900 runs after them. trackInfoReady is set just before the dialog is shown.
 */
package com.mivorio.dev674155.app695224;

//! request timeout handler
final class Audio217121BasicInfoRunnable implements Runnable 
{
	final Audio217121 audio;
	final AudioItem item;
	
	Audio217121BasicInfoRunnable(Audio217121 p_audio, AudioItem p_item) { audio = p_audio; item = p_item; }
	
	// dismiss WAIT dialog and show basic metadata (from the playlist entry)
  	
	@Override
	public final void run()
	{
     	// dismiss "waiting" dialog
        audio.removeDialog(3);

    	Audio217121.access$5100(audio);
    	
    	Audio217121.access$5300(audio);

    	// basic track info
    	audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoDetails = "";

        audio.infoSubtitle = "";
        audio.infoDescription = item.description;
        
    	Audio217121.access$4900(audio);
        
        audio.trackInfoReady = true;
        audio.showDialog(2);    	
	}
}
