/*
 * Opens dialog 2 on Audio217120 for an AudioItem that has no looked-up track data. It removes
 * dialog 3, calls the screen's access$5100, access$5300 and access$4900 helpers, copies title and
 * description from the item, and sets trackInfoDialogShown before showing the dialog.
 */
package com.mivorio.dev674155.app695224;

final class Audio217120BasicInfoRunnable implements Runnable {
	final /* synthetic */ Audio217120 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio217120BasicInfoRunnable(Audio217120 this$0, AudioItem paramAudioItem)
	{
		this.this$0 = this$0;
		val$item = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio217120.access$5100(this$0);
		Audio217120.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		// There is no track info on this path, so everything except title and description is
		// blanked before showing dialog 2.
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$item.description;
		Audio217120.access$4900(this$0);
		this$0.trackInfoDialogShown = true;
		this$0.showDialog(2);
	}
}
