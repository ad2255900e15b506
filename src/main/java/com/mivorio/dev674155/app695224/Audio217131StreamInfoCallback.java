/*
 * Callback for a metadata lookup of one stream item: shoutcast info goes with the item captured at
 * construction to Audio217131.access$3100, so the info is always paired with the item the lookup
 * was started for, and errors show nothing to the user.
 */
package com.mivorio.dev674155.app695224;

final class Audio217131StreamInfoCallback
		implements MetadataTask.TrackCallback {
	final /* synthetic */ Audio217131 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio217131StreamInfoCallback(Audio217131 paramAudio217131, AudioItem paramAudioItem) {
		this.this$0 = paramAudio217131;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) {
		Audio217131.access$3100(this.this$0, this.val$item, paramShoutcastInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -1 and -3 keep the message in lastBadHtml; all other codes are ignored.
		switch (paramInt) {
			default:
				break;
			case -1:
			case -3:
				this.this$0.lastBadHtml = paramString;
				break;
		}
	}
}
