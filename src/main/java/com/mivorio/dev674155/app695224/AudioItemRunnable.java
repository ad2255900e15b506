/*
 * Fills the owner's track fields from the item alone: title and description from the item, every
 * other field empty. It closes dialog 3, clears the fields, resets playback, sets the new values,
 * refreshes the display, marks the track info as loaded and then shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

// --------------------------------------------------
final class AudioItemRunnable implements Runnable
{
	// --------------------------------------------------
	final	Audio217122	owner;
	final	AudioItem item;
	
	// --------------------------------------------------
	AudioItemRunnable(Audio217122 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// --------------------------------------------------
	@Override	
	public final void run()
	{
		owner.removeDialog(3);
		
		Audio217122.clearTrackFields(owner);
		Audio217122.resetPlayback(owner);
		
		// The fields are assigned only after `clearTrackFields`, so the clear does not wipe them,
		// and before `refreshDisplay`, so the display shows them.
		owner.trackTitle 	= item.title;

		owner.trackArtist 	= "";
		owner.trackAlbum 	= "";
		owner.trackYear 	= "";
		owner.trackComment 	= "";
		owner.trackDescription 	= item.description;
			
		Audio217122.refreshDisplay(owner);
		// The flag is set after the refresh and before dialog 2 is shown.
		owner.trackInfoLoaded = true;
		
		owner.showDialog(2);		
	}
	
	// --------------------------------------------------
}
