/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched, using
 * the owner as the Toast context.
 */
package com.mivorio.dev674155.app695224;

import android.widget.Toast;

// --------------------------------------------------
final class RemoveDialogRunnable implements Runnable
{
	// --------------------------------------------------
	final	Audio217122	owner;
	
	// --------------------------------------------------
	RemoveDialogRunnable(Audio217122 owner)
	{
		this.owner = owner;
	}
	
	// --------------------------------------------------
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
	
	// --------------------------------------------------
}
