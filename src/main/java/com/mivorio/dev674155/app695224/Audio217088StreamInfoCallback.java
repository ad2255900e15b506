/*
 * Routes one item's metadata lookup into Audio217088. A ShoutcastInfo result goes with the item to
 * showTrackInfo, and onError may keep its string in lastBadHtml.
 */
package com.mivorio.dev674155.app695224;

final class Audio217088StreamInfoCallback implements MetadataTask.TrackCallback {

  final Audio217088 outer;
  final AudioItem item;

  Audio217088StreamInfoCallback(Audio217088 this$, AudioItem audioItem) {
    outer = this$;
    item = audioItem;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo source) {
    outer.showTrackInfo(item, source);
  }

  @Override
  public final void onError(String data, int error) {
    // Only errors -3 and -1 keep the stream url (data) in lastBadHtml; other errors are dropped.
    switch (error) {
      case -3:
      case -1:
        // A later -3 or -1 error overwrites the value kept from an earlier one.
        outer.lastBadHtml = data;
        break;
      default:
        break;
    }
  }

}
