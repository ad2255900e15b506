/*
 * Connects a ShoutcastInfoTask lookup for one AudioItem to Audio217120. Track data goes to
 * access$3100 along with the item, and an error string may be stored in the screen's streamError
 * field.
 */
package com.mivorio.dev674155.app695224;

final class Audio217120StreamInfoCallback implements ShoutcastInfoTask.Listener {
	final /* synthetic */ Audio217120 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio217120StreamInfoCallback(Audio217120 this$0, AudioItem paramAudioItem)
	{
		this.this$0 = this$0;
		val$item = paramAudioItem;
	}
	
	@Override
	public final void onTrackData(ShoutcastInfo s)
	{
		Audio217120.access$3100(this$0, val$item, s);
	}
	
	@Override
	public final void onError(String error, int iErrCode)
	{
		// Only codes -3 and -1 record the error in streamError. Other codes are ignored.
		switch (iErrCode)
		{
		case -3:
		case -1:
			this$0.streamError = error;
			break;
		default:
			break;
		}
	}
}
