/*
 * Reads an audio URL's metadata with MediaMetadataRetriever in doInBackground. It hands the
 * resulting TrackInfo, or null when the URL cannot be read, to the listener in onPostExecute.
 */
package com.mivorio.dev674155.app695224;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL passed in is read.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network URL needs the form that takes request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // TrackInfo is built before the finally block releases the retriever, so it must take
            // everything it needs from the retriever here.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a URL it
            // cannot read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
