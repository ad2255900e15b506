/*
 * Implements StreamInfoReader.Listener for one item on Audio217114. Stream info is forwarded to
 * showTrackInfo, and onError never updates the screen, only lastBadHtml for some codes.
 */
package com.mivorio.dev674155.app695224;

final class Audio217114StreamInfoCallback implements StreamInfoReader.Listener {
    /**
     * Fixed at construction, this is the only item this listener ever reports.
     */
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */com.mivorio.dev674155.app695224.Audio217114 this$0;
    
    Audio217114StreamInfoCallback(com.mivorio.dev674155.app695224.Audio217114 audio217114, AudioItem audioitem)
    {
        this$0 = audio217114;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        // Stream info goes straight to showTrackInfo for the item this listener was created for.
        this$0.showTrackInfo(val$item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other error code is
        // ignored.
        switch(code)
        {
            default:
                return;

            case -3: 
            case -1: 
                // Each matching error overwrites the value left by an earlier one.
                this$0.lastBadHtml = html;
                break;
        }
    }
}
