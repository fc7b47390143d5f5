package com.brarevio.mcniack;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: source URI to CacheItem, in the order the entries were made. Beyond maxEntries
 * the eldest entry is dropped and its file deleted.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    /**
     * deleted is true when the file was removed or was not there.
     */
    interface EntryRemovalListener {
        void onEntryRemoved(String key, String path, boolean deleted);
    }

    /** Shared empty map; never filled. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Directory of the cached files, set by AudioCacheService.onCreate: maps are made before the
     * service has a Context.
     */
    static String directory = "";

    /**
     * With 0, as in EMPTY, every put drops the new entry again at once.
     */
    private final int maxEntries;
    StatusListener statusListener;
    EntryRemovalListener removalListener;

    public AudioCacheMap(int maxEntries, EntryRemovalListener removalListener) {
        this.maxEntries = maxEntries;
        this.removalListener = removalListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // LinkedHashMap calls this after each insert, so size() already counts the new entry.
        // Example: maxEntries 3, the fourth put makes size 4 and the eldest goes.
        if (size() <= maxEntries)
            return false;
        // The path is taken while the eldest is still in the map. An entry without a file name
        // gives "", which never exists, so deleted is true.
        String path = getPath(eldest.getKey());
        File file = new File(path);
        boolean deleted = !file.exists() || file.delete();
        if (removalListener != null)
            removalListener.onEntryRemoved(eldest.getKey(), path, deleted);
        return true;
    }

    /**
     * Setters create missing entries through here, so any setter on a new key can evict the eldest
     * entry. The caller holds the lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = get(key);
        // A fresh item each time, so changes to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key) {
        return containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = get(key);
        return item != null ? item.fileName : "";
    }

    /** The cached file's path, or "" when the entry has no file name. */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        // Read once into a local, and called outside the lock, so the listener never runs while
        // holding this map's monitor.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Not atomic: another thread can see the new progress with the old status.
     */
    public void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * A file name in the cache directory that no entry uses and no file has, keeping the key's
     * extension: "a1.mp3" for "http://host/song.mp3".
     */
    public synchronized String newFileName(String key) {
        String extension = "";
        int dot = key.lastIndexOf('.');
        if (dot > key.lastIndexOf('/') && key.length() - dot <= 5)
            extension = key.substring(dot);
        // Counting starts at size() and goes up until a name is free both on disk and in the map.
        for (int i = size(); ; i++) {
            String name = "a" + i + extension;
            if (!new File(getDirectory(), name).exists() && !usesFileName(name))
                return name;
        }
    }

    /**
     * Only called from newFileName, which holds the lock.
     */
    private boolean usesFileName(String name) {
        for (CacheItem item : values())
            if (name.equals(item.fileName))
                return true;
        return false;
    }

    /** Copies the other map's entries into this one, replacing entries with the same key. */
    public void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                // putAll goes through put: keys already here keep their place in the order, and
                // new keys beyond maxEntries evict this map's eldest, deleting their files.
                putAll(other);
            }
        }
    }
}
