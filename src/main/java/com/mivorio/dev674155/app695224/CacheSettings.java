/*
 * Gives fixed answers for the cache policy, plus a live check of external storage.
 */
package com.mivorio.dev674155.app695224;

import android.os.Environment;

/**
 * The cache policy read by AudioCacheService and the screens' cache-sync tasks.
 */
public final class CacheSettings {

    private CacheSettings() {}

    /**
     * The cache lives on external storage, so it can be written only while that is mounted.
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount gives false, since the cache has to be
        // written.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Complete entries are checked against their files: one whose file is gone is reset.
     */
    public static boolean isAutoDelete() {
        // Fixed at true, so this policy and auto-download are always on and need no other setting.
        return true;
    }

    /**
     * Entries left QUEUED are downloaded again.
     */
    public static boolean isAutoDownload() {
        return true;
    }
}
