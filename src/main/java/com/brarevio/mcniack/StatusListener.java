package com.brarevio.mcniack;

/**
 * Told of every status set on an entry of an AudioCacheMap.
 */
public interface StatusListener {
    /**
     * key is the entry's key in the map, and status is the value just set on it.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
