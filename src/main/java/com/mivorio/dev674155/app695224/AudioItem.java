/*
 * Items are compared by uri and title rather than by identity, so two items read separately for
 * one track count as the same. A parcel holds uri, title, artist, album, year, description and the
 * type's name in that order; artist, album and year are set only after construction.
 */
package com.mivorio.dev674155.app695224;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an entry of a screen's four resource arrays (file, title, description,
 * track type), or a track read from a remote playlist. It travels in intents and bundles.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, written in the _track_types arrays as "asset", "remote", "live" or
     * "playlist". An asset lies under the playlist folder in the app's assets, a remote track is
     * a file at a URL, a live track is a stream without an end, and a playlist entry names a
     * remote M3U playlist that PlaylistExpander.expand replaces with its tracks.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        static TrackType parse(String name) {
            // Example: live with surrounding spaces gives LIVE, and an unknown name throws
            // IllegalArgumentException. Locale.US keeps the result the same under a locale such as
            // Turkish, where playlist would otherwise uppercase with a dotted capital I.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * With a null uri, it is never the same as any item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for "no track": it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null on either side gives false.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals lets two null titles match; this item's uri must be non-null.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be kept in the download cache; assets and live streams cannot. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Whether the uri means something outside the app, so sharing adds it to the text. */
    public boolean isRemote() {
        // REMOTE, LIVE and PLAYLIST all count as remote.
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // type must be non-null here, and this write order must match CREATOR's reads.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read left to right, so uri and then title come first, as written;
            // description and type are filled below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
