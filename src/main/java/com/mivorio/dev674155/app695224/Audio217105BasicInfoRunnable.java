/*
 * Runnable bound to an Audio217105 and an item. It writes the info fields rather than trackInfo
 * ones, calling access$5100 and access$5300 before them and access$4900 after. It then sets
 * showTrackInfo and opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

/**
 * Shows the info dialog for one item with only its title and description, leaving the other fields
 * empty.
 */
final class Audio217105BasicInfoRunnable implements Runnable {
   final Audio217105 audio;
   final AudioItem item;

   Audio217105BasicInfoRunnable(Audio217105 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before dialog 2 is shown.
      this.audio.removeDialog(3);
      Audio217105.access$5100(this.audio);
      Audio217105.access$5300(this.audio);
      // infoGenre and infoNotes are blanked here too, along with artist and album.
      this.audio.infoTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
      this.audio.infoNotes = "";
      this.audio.infoDescription = this.item.description;
      Audio217105.access$4900(this.audio);
      this.audio.showTrackInfo = true;
      this.audio.showDialog(2);
   }
}
