/*
 * Reads an app-private JSON file into a fresh AudioCacheMap on the IntentService worker thread,
 * then registers the map unless the service was stopped meanwhile. The static read is also used by
 * AudioCacheUpdater to load a cache file. Each outcome handled here becomes one broadcast named by
 * its event. MERGE_AND_DELETE is only passed back to the receiver and is not acted on here.
 */
package com.brarevio.mcniack;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (as AudioCacheSaver writes it) into a new AudioCacheMap, registers
 * it under that name (AudioCacheService.registerCache) and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CancellableIntentService {
    private static final String BROADCAST = "com.brarevio.mcniack.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brarevio.mcniack.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String event;
        try {
            // The whole file is read before cancellation is checked, so a cancelled load still
            // reads everything and only skips registration.
            AudioCacheMap map = read(this, filename);
            if (cancelled) {
                event = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                event = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first or
            // the multi-catch below would not compile.
            event = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        send(new Intent(BROADCAST + event)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * Every entry needs all four keys: getString and getBoolean throw JSONException when one is
     * missing.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0)
                bytes.write(buffer, 0, n);
        }
        JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
        // The map is capped at defaultCacheSize and has no removal listener. If the cap is 2 and
        // the file holds 3 entries, putting the third drops the first and deletes its file
        // silently.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("file");
            item.downloaded = entry.getBoolean("downloaded");
            // Progress is not stored in the file, so every loaded item starts at progress 0.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            // For a duplicate key, the later entry's value wins but keeps the first entry's place
            // in insertion order.
            map.put(entry.getString("key"), item);
        }
        return map;
    }
}
