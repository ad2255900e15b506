/*
 * Fills the Audio217118 dialog fields for one item without lookup data. dialogItemTitle and
 * dialogItemDetails come from the item, while dialogTrackTitle, dialogArtist, dialogAlbum and
 * dialogNotes are blanked.
 */
package com.mivorio.dev674155.app695224;

final class Audio217118BasicInfoRunnable
    implements Runnable
{
    final Audio217118 audio;
    final AudioItem item;

    Audio217118BasicInfoRunnable(Audio217118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 in place of dialog 3 with only the item title and details; the track fields
     * are left blank.
     */
    public final void run()
    {
        audio.removeDialog(3);
        // access$5100 and access$5300 run after dialog 3 is removed and before the fields are set.
        // access$4900 runs after all of them are assigned.
        Audio217118.access$5100(audio);
        Audio217118.access$5300(audio);
        audio.dialogItemTitle = item.title;
        audio.dialogTrackTitle = "";
        audio.dialogArtist = "";
        audio.dialogAlbum = "";
        audio.dialogNotes = "";
        audio.dialogItemDetails = item.details;
        Audio217118.access$4900(audio);
        audio.trackInfoDialogOpen = true;
        audio.showDialog(2);
    }
}
