package com.brarevio.mcniack;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, whether it is
 * downloaded, and the download's status and progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * "" means no file; AudioCacheMap.getPath then returns "".
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /** Stands for a missing entry. */
    public static CacheItem empty() {
        // A new instance per call, so a caller changing it affects nobody else.
        return new CacheItem();
    }
}
