/*
 * Runs on the IntentService worker thread, while onDestroy sets the volatile cancelled flag from
 * the main thread. Cancellation is checked once, before the file is opened, so a write that has
 * begun always runs to its end. The file holds an int count and then, for each entry, the key,
 * file path and state name as UTF strings, followed by a boolean and an int.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map given by AudioCacheService to a file in the app's private files and
 * reports SAVED, CANCELLED (torn down meanwhile) or ERROR by broadcast. AudioCacheLoader reads it.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev674155.app695224.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev674155.app695224.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Used without a null check, so the intent must carry the map.
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            // MODE_PRIVATE replaces any earlier file of this name.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                    CacheItem item = e.getValue();
                    // writeUTF throws UTFDataFormatException, which is an IOException, for a
                    // string over 65535 encoded bytes; that ends as ERROR.
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.filePath);
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.complete);
                    out.writeInt(item.progress);
                }
            } finally {
                // Closing flushes the buffer, so a failure here is also an ERROR.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A write that fails midway can leave a short file, which AudioCacheLoader later
            // reports as ERROR when it reaches the end early.
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        broadcast(BROADCAST_SAVED, filename);
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
}
