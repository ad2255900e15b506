/*
 * Passes the MetadataRetriever result for one AudioItem on to Audio217121. Retrieved TrackMetadata
 * goes to access$3100 together with the item, and on error the message may be kept in
 * trackInfoError.
 */
package com.mivorio.dev674155.app695224;

//! Metadata callback   
final class Audio217121StreamInfoCallback implements MetadataRetriever.Listener
{
	final Audio217121 audio;
	final AudioItem item;
	
	Audio217121StreamInfoCallback(Audio217121 p_audio, AudioItem p_item) { audio = p_audio; item = p_item; }
		
	@Override
    public final void onMetadataRetrieved(TrackMetadata md) {
		// successfully retrieved metadata
		Audio217121.access$3100(audio, item, md);
	}
    
	@Override
    public final void onError(String s, int i)
    {
		// error!
		switch (i)
		{
			// Only codes -3 and -1 keep the message in trackInfoError; all other codes are
			// ignored.
			case -3:
			case -1:
			{
		           // keep the error message
		            audio.trackInfoError=s;
		           break;
			}
			default:
		           break;
		}
    }
}
