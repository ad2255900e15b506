/*
 * Track-tag callback for Audio217096 that removes dialog 3, copies the item's title and url plus
 * any artist, album and genre tags into the activity, marks the track loaded and shows dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class AudioActivityInfoListener implements TrackInfoListener {
    final Audio217096 outer;
    final AudioItem item;

    AudioActivityInfoListener(Audio217096 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackTagsReady(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio217096.access$5100(outer);
        outer.title = item.title;
        // A null trackInfo blanks these fields so values from an earlier track are not left
        // behind.
        if(trackInfo != null) {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;
        } else {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }

        // year is always cleared, even when tags are present.
        outer.year = "";
        outer.url = item.url;
        Audio217096.access$4900(outer);
        outer.trackLoaded = true;
        Audio217096.access$5300(outer);
        outer.showDialog(2);
    }
}
