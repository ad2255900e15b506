/*
 * Work runs on the IntentService's worker thread, one intent at a time, while onDestroy sets the
 * volatile cancelled flag from the main thread. The file holds an int count and then, for each
 * entry, the key, file path and state name as UTF strings, followed by a boolean and an int, in
 * the order AudioCacheSaver writes them.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev674155.app695224.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file (e.g. AudioNNNNNN_cache.dat, in the app's private files) written by
 * AudioCacheSaver and hands the map to AudioCacheService by broadcast: LOADED with the map,
 * CANCELLED when the service is torn down meanwhile, or ERROR. A file not yet written is an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev674155.app695224.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev674155.app695224.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.AudioCacheLoader.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = new AudioCacheMap();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                // Cancellation is checked before each entry; a map cut short this way is never
                // sent as LOADED, because the check after the loop takes precedence.
                for (int n = in.readInt(); n > 0 && !cancelled; n--) {
                    String key = in.readUTF();
                    map.setFilePath(key, in.readUTF());
                    // valueOf throws IllegalArgumentException for a name CacheState lacks, and
                    // that ends as ERROR.
                    map.setStatus(key, CacheState.valueOf(in.readUTF()));
                    map.setComplete(key, in.readBoolean());
                    map.setProgress(key, in.readInt());
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the cache starts empty.
        } catch (IOException | IllegalArgumentException e) {
            // A truncated file ends in EOFException, which is an IOException, so a partial map is
            // never broadcast.
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, null);
            return;
        }
        // A missing file reaches this point with the empty map.
        if (cancelled)
            broadcast(BROADCAST_CANCELLED, filename, null);
        else
            broadcast(BROADCAST_LOADED, filename, map);
    }

    private void broadcast(String action, String filename, AudioCacheMap map) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Only LOADED carries a map; CANCELLED and ERROR carry just the file name.
        if (map != null)
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        sendBroadcast(intent);
    }
}
