package com.brarevio.mcniack;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME), when
 * that file is no longer the current one: KEY becomes downloaded at PATH and the file is saved.
 * Broadcasts SAVED, CANCELLED or ERROR with the start intent's extras (KEY, PATH, AUTOPLAY, ...).
 */
public class AudioCacheUpdater extends CancellableIntentService {
    private static final String BROADCAST = "com.brarevio.mcniack.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.brarevio.mcniack.extra.";
    /**
     * Distinct from AudioCacheSaver's 1, so both notifications can show together.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !"com.brarevio.mcniack.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String event = "ERROR";
        try {
            // the map of that file: the registered one, else the file's content, else a new map
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    // A file that exists but cannot be parsed ends in the catch below as ERROR.
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: start from an empty map; the write below creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            if (cancelled) {
                event = "CANCELLED";
            } else {
                // Only the last path segment is stored; the map resolves it against its cache
                // directory.
                map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // When the map is the registered one, the change is also visible to its current
                // users.
                AudioCacheSaver.write(this, filename, map);
                event = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Every start extra is copied, so receivers get KEY, PATH and the rest back.
        send(new Intent(BROADCAST + event).putExtras(intent));
    }
}
