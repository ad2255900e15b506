package com.mivorio.dev674155.app695224;

/**
 * Receives the tags read by an AssetTrackInfoTask or a RemoteInfoTask, on the main thread.
 */
interface TrackInfoListener {
    /** Called with the tags found, or null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
