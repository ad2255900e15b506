/*
 * Turns a finished track-info lookup for one AudioItem into the track-info dialog on Audio217118.
 * It removes dialog 3, fills the screen's dialog* fields from the item and the optional TrackInfo,
 * sets trackInfoDialogOpen and shows dialog 2. Item title and details come from the item, and
 * track title, artist and album come from the lookup.
 */
package com.mivorio.dev674155.app695224;

final class Audio217118TrackInfoCallback implements TrackInfoListener
{
    final Audio217118 audio;
    final AudioItem item;

    Audio217118TrackInfoCallback(Audio217118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2. A null info leaves the track, artist and album fields empty,
     * never null.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio217118.access$5100(audio);
        // dialogItemTitle is taken from the item whatever the lookup returned, so the dialog has a
        // heading even when info is null.
        audio.dialogItemTitle = item.title;
        if (info != null)
        {
            audio.dialogTrackTitle = info.title;
            audio.dialogArtist = info.artist;
            audio.dialogAlbum = info.album;
        } else
        {
            audio.dialogTrackTitle = "";
            audio.dialogArtist = "";
            audio.dialogAlbum = "";
        }
        // Notes are cleared so text from an earlier item is not shown.
        audio.dialogNotes = "";
        audio.dialogItemDetails = item.details;
        Audio217118.access$4900(audio);
        // The flag and the helper calls come before showDialog(2), so dialog 2 appears only after
        // every field for this item is set.
        audio.trackInfoDialogOpen = true;
        Audio217118.access$5300(audio);
        audio.showDialog(2);
    }
}
