/*
 * Runnable that removes dialog 3, fills the owner's track-info fields with the item's title and
 * description, blanks the rest, binds the views and shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class ShowTrackInfoTask implements Runnable {

	final Audio217117 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio217117 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearTrackInfo();

		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
