/*
 * Connects one AudioItem to Audio217110 as a MetadataTask.TrackCallback. A success hands the
 * Shoutcast info and that item to showTrackInfo, while onError never changes the screen and can
 * only update lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217110StreamInfoCallback implements MetadataTask.TrackCallback {

    final Audio217110 audio;
    final AudioItem item;
    
    Audio217110StreamInfoCallback(Audio217110 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        audio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the stream url in lastBadHtml. All other codes are dropped.
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
        	// Each matching error overwrites the value left by an earlier one.
        	audio.lastBadHtml = s;
            return;
        }
    }
}
