/*
 * Lists the cache queries, setters and download or delete requests that a bound client makes. Each
 * call is keyed by a source string.
 */
package com.brarevio.mcniack;

import android.app.PendingIntent;

/**
 * The cache calls that bound clients make on AudioCacheService.
 */
public interface AudioCacheManager {
    CacheItem getItem(String from);
    boolean hasEntry(String from);
    boolean isCached(String from);
    String getPath(String from);
    String getFileName(String from);
    void setPersisted(String from, boolean persisted);
    void setStatus(String from, CacheItem.Status status);
    /**
     * Both progress setters name their key to, while the other calls name it from.
     */
    void setProgress(String to, int progress);
    void setProgressStatus(String to, int progress, CacheItem.Status status);
    String getCacheDirectory();
    boolean downloadWithDefaults(String from);
    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean delete(String from);
}
