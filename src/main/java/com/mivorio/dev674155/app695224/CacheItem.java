/*
 * A plain mutable record of one cached track; its state enum holds download states and playback
 * states together.
 */
package com.mivorio.dev674155.app695224;

/**
 * One entry of the download cache: where the file of a track goes, whether it is complete, its
 * state and the saved playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean complete;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    /**
     * An item that is in no cache: not complete, NONE, no file.
     */
    public static CacheItem empty() {
        // A new object on each call, so a caller may change it without affecting any other caller.
        return new CacheItem();
    }
}
