/*
 * Implements AudioUtils.TrackCallback for one item on Audio217112. Received Shoutcast info is
 * passed with that item to access$3100, and onError can only update lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217112StreamInfoCallback
  implements AudioUtils.TrackCallback
{
  final Audio217112 activity;
  final AudioItem item;

  Audio217112StreamInfoCallback(Audio217112 paramAudio217112, AudioItem paramAudioItem)
  {
    this.activity = paramAudio217112;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo paramShoutcastInfo)
  {
    // The item bound at construction is passed along with the info, in that argument order after
    // the activity.
    Audio217112.access$3100(this.activity, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 fall out of the switch and record the text. Code -2 and any other code
    // are ignored.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = paramString;
  }
}
