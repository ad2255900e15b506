/*
 * Keeps one CacheItem per track URI, in the order keys were first touched. Reads of an unknown key
 * return CacheItem.empty() without adding it, while every setter creates the entry. Only state
 * changes reach the listener. A parcel holds the count and then, for each entry, the key, file
 * path, state name, complete as an int, and progress.
 */
package com.mivorio.dev674155.app695224;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev674155.app695224.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map: track URI to CacheItem. It travels between AudioCacheService and
 * AudioCacheLoader/AudioCacheSaver as a parcel; the listener stays behind. The screens' sync tasks
 * change it off the main thread, hence the synchronized methods.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private; AudioCacheSaver iterates it directly. Insertion order sets the order of
     * entries in parcels and in the saved file.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Never parcelled, so a map rebuilt by CREATOR starts without a listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The app's own folder on external storage, so no other app's files are touched.
     */
    @Override
    public String getCacheDirPath() {
        // Built afresh on each call from the current external storage directory; nothing here
        // creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev674155.app695224/cache/audio").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Adds a default CacheItem for an unknown key. Callers hold the lock, except CREATOR, which
     * fills a map that no other thread has yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized void setProgress(String key, int percentage) {
        item(key).progress = percentage;
    }

    @Override
    public void setItemProgressStatus(String key, int percentage, CacheState status) {
        // The two calls lock separately, so another thread may see the new progress before the new
        // state.
        setProgress(key, percentage);
        setStatus(key, status);
    }

    /**
     * The listener hears of a change of state, outside the lock.
     */
    @Override
    public void setStatus(String key, CacheState status) {
        CacheListener l;
        synchronized (this) {
            CacheItem item = item(key);
            // Setting the state an item already has returns before reaching the listener, so the
            // listener hears each change once.
            if (item.state == status)
                return;
            item.state = status;
            // Read under the lock but called after release, so other threads never wait on the
            // callback.
            l = listener;
        }
        if (l != null)
            l.onStatusChanged(key, status);
    }

    @Override
    public synchronized void setFilePath(String fromUri, String toPath) {
        item(fromUri).filePath = toPath;
    }

    @Override
    public synchronized void setComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    /**
     * A file in the cache folder named after the URI's file name, prefixed with the URI's hash so
     * two tracks with the same file name do not share a file.
     */
    @Override
    public String createFilePath(String fromUri) {
        // Example: a URI whose hashCode is 255 and for which guessFileName gives track.mp3 becomes
        // ff_track.mp3. A negative hash prints as eight hex digits, because toHexString treats it
        // as unsigned.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCacheDirPath(), name).getAbsolutePath();
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        return getItem(key).complete;
    }

    @Override
    public synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        // Example: /x/ff_track.mp3 gives /x/ff_track.mp3.tmp, and an empty path gives an empty
        // string rather than .tmp.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The field order must match CREATOR's reads; the state travels by name, so its enum order
        // does not matter but its names do.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.filePath);
            out.writeString(item.state.name());
            out.writeInt(item.complete ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Entries come back in the order written, so insertion order survives; an unknown
            // state name throws IllegalArgumentException from valueOf.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.state = CacheState.valueOf(in.readString());
                item.complete = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
