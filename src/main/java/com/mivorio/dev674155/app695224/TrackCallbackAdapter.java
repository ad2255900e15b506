package com.mivorio.dev674155.app695224;

final class TrackCallbackAdapter implements MetadataTask.TrackCallback {

	final Audio217117 owner;
	final AudioItem item;

	TrackCallbackAdapter(Audio217117 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	/**
	 * Only codes -3 and -1 store the url on the owner. Other codes are ignored.
	 */
	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
		    owner.lastBadHtml = html;
		    break;
		default:
		    break;
		}
	}
}
