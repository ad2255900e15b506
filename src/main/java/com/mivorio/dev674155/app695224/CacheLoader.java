/*
 * Declares the cache operations the app uses: lookups and setters for one entry at a time by key,
 * path helpers for the cache folder, and a listener that is told of state changes.
 */
package com.mivorio.dev674155.app695224;

import com.mivorio.dev674155.app695224.CacheItem.CacheState;

/**
 * The download cache: one CacheItem per track URI.
 */
public interface CacheLoader {
    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String key, int percentage);

    void setItemProgressStatus(String key, int percentage, CacheState status);

    void setStatus(String key, CacheState status);

    void setFilePath(String fromUri, String toPath);

    void setComplete(String key, boolean complete);

    String createFilePath(String fromUri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    CacheState getStatus(String key);

    String getFilePath(String key);

    String getTempPath(String key);
}
