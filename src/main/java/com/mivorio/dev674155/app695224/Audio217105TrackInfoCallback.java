/*
 * Listener for one item's track info in Audio217105. It closes dialog 3 and calls access$5100. It
 * fills the info fields from the item, and from info when not null, then calls access$4900 and
 * sets showTrackInfo. Last it calls access$5300 and opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

/**
 * Fills the activity's info fields for one item when its track info arrives.
 */
final class Audio217105TrackInfoCallback implements TrackInfoListener {
   final Audio217105 audio;
   final AudioItem item;

   Audio217105TrackInfoCallback(Audio217105 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      Audio217105.access$5100(this.audio);
      this.audio.infoTitle = this.item.title;
      // With null info every field becomes an empty string, so no value from an earlier track is
      // left.
      if(info != null) {
         this.audio.infoArtist = info.artist;
         this.audio.infoAlbum = info.album;
         // Genre is taken from the result here, where the other activities take a year.
         this.audio.infoGenre = info.genre;
      } else {
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoGenre = "";
      }

      // infoNotes is blanked on every path, whatever info holds.
      this.audio.infoNotes = "";
      this.audio.infoDescription = this.item.description;
      Audio217105.access$4900(this.audio);
      // All fields are set before dialog 2 is shown.
      this.audio.showTrackInfo = true;
      Audio217105.access$5300(this.audio);
      this.audio.showDialog(2);
   }
}
