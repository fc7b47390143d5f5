/*
 * Saves a registered cache map as a foreground IntentService. It looks the map up by file name,
 * builds the JSON array while holding the map's lock, and overwrites the app file.
 * AudioCacheUpdater reuses the static write to save maps that are not registered.
 */
package com.brarevio.mcniack;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that app file and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. The file is a JSON array of the entries,
 * eldest first: {"key", "file", "downloaded", "status"}.
 */
public class AudioCacheSaver extends CancellableIntentService {
    private static final String BROADCAST = "com.brarevio.mcniack.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.brarevio.mcniack.extra.FILENAME";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground in onCreate, before any intent is handled, as
        // enterForeground requires for a service started with startForegroundService.
        enterForeground(NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a missing map and a failed write both end up as ERROR.
        String event = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Cancellation is checked only before the write begins. A write that has started runs to
        // the end.
        if (cancelled) {
            event = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                event = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        send(new Intent(BROADCAST + event).putExtra(EXTRA_FILENAME, filename));
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // AudioCacheMap's setters lock the same map, so its entries cannot change during
        // iteration. The file is written after the lock is released.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
                CacheItem item = entry.getValue();
                // Progress is not written. These are the four keys that AudioCacheLoader.read
                // requires.
                entries.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("file", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }
}
