/*
 * Receives the new state of a cache entry, together with the entry's key.
 */
package com.mivorio.dev674155.app695224;

import com.mivorio.dev674155.app695224.CacheItem.CacheState;

public interface CacheListener {
    void onStatusChanged(String key, CacheState status);
}
