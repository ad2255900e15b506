/*
 * Sends the result of a Shoutcast stream lookup for one AudioItem back to its Audio217118 screen.
 * A successful result goes to showTrackInfo along with the item, and a failure may store the raw
 * string on the screen.
 */
package com.mivorio.dev674155.app695224;

final class Audio217118StreamInfoCallback implements MetadataTask.TrackCallback
{
    final Audio217118 audio;
    final AudioItem item;
    
    Audio217118StreamInfoCallback(Audio217118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        // The item captured when this callback was built is passed with the info, so the result
        // stays paired with the item that was requested.
        audio.showTrackInfo(item, info);
    }

    /**
     * Codes -3 and -1 keep the url in lastBadHtml; 0, -2 and any other code are ignored.
     */
    @Override
    public final void onError(String rawString, int result)
    {
        switch (result)
        {
            case 0:
            case -2:
            default:
                break;

            case -3:
            case -1:
                audio.lastBadHtml = rawString;
                break;
        }
    }
}
