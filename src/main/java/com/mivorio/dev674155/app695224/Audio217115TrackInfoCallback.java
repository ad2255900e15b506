/*
 * Applies a finished track lookup to Audio217115. It nulls infoTask and copies the item's title
 * and description. It takes artist, album and year from the TrackInfo or blanks them, resets
 * scroll and pendingItem, then shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class Audio217115TrackInfoCallback implements TrackInfoListener {
    final Audio217115 owner;
    final AudioItem item;

    Audio217115TrackInfoCallback(Audio217115 paramAudio217115, AudioItem paramAudioItem) {
        owner = paramAudio217115;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        owner.removeDialog(3);
        // infoTask is cleared for every result, a null one included, before any field is written.
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // With no track info, the artist, album and year are blanked so that no values from an
        // earlier track remain.
        if (paramTrackInfo != null) {
            owner.trackInfoArtist = paramTrackInfo.artist;
            owner.trackInfoAlbum = paramTrackInfo.album;
            owner.trackInfoYear = paramTrackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // trackInfoScrollY returns to 0 and pendingItem is nulled, so neither keeps a value from
        // an earlier lookup.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        // Every field is set before showDialog, so the dialog reads the new values.
        owner.showDialog(2);
    }
}
