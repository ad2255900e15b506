package com.mivorio.dev674155.app695224;

/**
 * The figures of a Shoutcast server's status page: listeners, online status, peak, maximum,
 * unique listeners, bitrate and the song playing now.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The stream status: 0 is offline, anything else online. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for no figures; callers compare with it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
