/*
 * Runnable for Audio217096 that shows an item using only its title and url, clearing every other
 * tag field before marking the track loaded and showing dialog 2.
 */
package com.mivorio.dev674155.app695224;

final class AudioActivityShowTask implements Runnable {
    final Audio217096 outer;
    final AudioItem item;

    AudioActivityShowTask(Audio217096 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio217096.access$5100(outer);
        // Here access$5300 runs before the fields are set, whereas the tag listener calls it after
        // setting them.
        Audio217096.access$5300(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.year = "";
        outer.url = item.url;
        Audio217096.access$4900(outer);
        outer.trackLoaded = true;
        outer.showDialog(2);
    }
}
