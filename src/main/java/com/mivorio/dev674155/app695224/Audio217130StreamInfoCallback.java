/*
 * Forwards an IcyInfoFetcher result for one AudioItem to Audio217130. IcyInfo goes with the item
 * to access$3100, and onFetchStatus may keep the HTML in lastBadHtml, depending on its status.
 */
package com.mivorio.dev674155.app695224;

final class Audio217130StreamInfoCallback implements IcyInfoFetcher.TrackCallback {
	final Audio217130 owner;
    final AudioItem item;
    
	Audio217130StreamInfoCallback(Audio217130 audio217130, AudioItem audioItem) {
		this.owner = audio217130;
		this.item = audioItem;
	}

	@Override
	public final void onIcyInfo(IcyInfo icyInfo) {
		Audio217130.access$3100(owner, item, icyInfo);
	}

	@Override
	public final void onFetchStatus(String html, int fetchStatus) {
		// Only fetch statuses -1 and -3 keep the returned HTML. Every other status leaves
		// lastBadHtml unchanged.
		switch (fetchStatus) {
			case -1:
			case -3:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
