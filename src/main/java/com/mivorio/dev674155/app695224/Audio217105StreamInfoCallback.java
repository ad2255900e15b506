/*
 * onResult passes the ShoutcastInfo with the bound item to the static access$3100 of Audio217105.
 * onError writes matching messages into metadataError.
 */
package com.mivorio.dev674155.app695224;

/**
 * Receives the metadata lookup result for one item on behalf of the activity.
 */
final class Audio217105StreamInfoCallback implements MetadataTask.TrackCallback {
   final Audio217105 audio;
   final AudioItem item;

   Audio217105StreamInfoCallback(Audio217105 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      // Delegates through access$3100 with the activity as first argument, so this callback holds
      // no display logic of its own.
      Audio217105.access$3100(this.audio, this.item, info);
   }

   @Override
   public final void onError(String message, int code) {
      // Only these error codes keep their message
      switch(code) {
      // Falls through to an empty default, so any other code leaves metadataError unchanged.
      case -3:
      case -1:
         this.audio.metadataError = message;
      default:
      }
   }
}
