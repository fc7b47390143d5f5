/*
 * Runs as an Android service that holds the current AudioCacheMap of audio entries keyed by source
 * URI. It starts FileDownloader for URIs that are not yet cached, and it turns the resulting local
 * broadcasts into status changes, a progress notification and its own AudioCache broadcasts. Cache
 * files are read, written and patched by starting AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater; their results come back through four nested receivers that are registered in
 * onCreate and unregistered in onDestroy. Several pieces of state are shared across these paths:
 * the pending key set and the activeDownloads counter that hold the service in the foreground, the
 * loading, saving and queued file names that stop duplicate runs, and two timestamps that decide
 * whether a save is needed. A static registry maps cache file names to maps.
 */
package com.brarevio.mcniack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that keeps the audio cache map, downloads files into it through FileDownloader
 * and reports cache events with local broadcasts. Loading, saving and updating of cache files are
 * delegated to AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Size passed to each AudioCacheMap constructed in this class: in the constructor, in onCreate
     * and in selectCache.
     */
    static int defaultCacheSize(){ return 1024; }
    /**
     * Raised once per started download by startForegroundNotification and lowered by that
     * download's final DOWNLOADED, CANCELLED or ERROR event. It is clamped at 0, and reaching 0
     * saves changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Set when a SAVED result for savingFileName arrives. hasUnsavedChanges compares it with
     * lastChangeTime, which is set by every status change and after each completed load.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Source keys whose download has started. The set is created lazily and set back to null
     * whenever it empties, so every reader first checks it for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so progress updates rewrite the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only while it is registered. The null checks in onCreate therefore
     * prevent a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file that a loader or saver run is active for. load and startSaver refuse to
     * start a second run for the same name, and the receivers reset the field to "" when a
     * matching result arrives.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * File name that the current map belongs to. It is sent with each download so that
     * FileDownloader results can be matched back through the AUDIO_CACHE_FILENAME extra. It stays
     * empty until selectCache runs.
     */
    String currentFileName = "";
    /**
     * When non-empty, the saver receiver loads this file once the running save ends. load clears
     * it when it starts that same file.
     */
    private String queuedFileName = "";
    /**
     * Current map. It is null after onDestroy, which is why every public accessor checks for null.
     */
    AudioCacheMap cache;

    @SuppressWarnings("WeakerAccess")
    public AudioCacheService(){
        // The removal listener must exist before the map below is built, because the constructor
        // hands it to the map. A failed removal becomes an ERROR broadcast that carries the file
        // path in its message.
        deleteListener = new AudioCacheMap.EntryRemovalListener(){
            @Override
            public final void onEntryRemoved(String key, String path, boolean result){
                if (result)
                    broadcastDeleted(key, path);
                else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        };
        cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Stamps lastChangeTime so that the next saveIfChanged writes the file, broadcasts
        // STATUS_CHANGE, then forwards to statusListener when one is set. onCreate attaches this
        // listener to the map.
        cacheStatusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(key, status);

                if (statusListener != null)
                    statusListener.onStatusChanged(key, status);
            }
        };
    }
    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }
    /**
     * Because pendingDownloads is a set, a key added both by download and by the DOWNLOADING
     * broadcast is stored once.
     */
    private void addPending(String key){
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    final void broadcastLoaded(String filename){
        Intent intent = new Intent()
                .setAction("com.brarevio.mcniack.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brarevio.mcniack.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename){
        Intent intent = new Intent()
                .setAction("com.brarevio.mcniack.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brarevio.mcniack.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends no message and an empty FILE extra. It is used where neither the file nor a message is
     * known.
     */
    final void broadcastError(){
        Intent intent = new Intent()
                .setAction("com.brarevio.mcniack.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brarevio.mcniack.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String filename, String message){
        Intent intent = new Intent()
                .setAction("com.brarevio.mcniack.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brarevio.mcniack.extra.ERROR_MESSAGE", message)
                .putExtra("com.brarevio.mcniack.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private StatusListener statusListener;

    /**
     * Returns CacheItem.empty() when the cache is null, so callers after onDestroy get an empty
     * item instead of an exception.
     */
    public final CacheItem getItem(String from) {
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }

    public final boolean hasEntry(String from) {
        return cache != null && cache.hasEntry(from);
    }

    public final boolean isCached(String from) {
        return cache != null && cache.isCached(from);
    }

    /**
     * Returns "" rather than null when there is no cache.
     */
    public final String getPath(String from) {
        if (cache != null)
            return cache.getPath(from);
        return "";
    }

    public final String getFileName(String from) {
        if (cache != null)
            return cache.getFileName(from);
        return "";
    }

    /**
     * Maps the persisted flag onto the map's downloaded flag.
     */
    public final void setPersisted(String from, boolean persisted){
        if (cache != null) cache.setDownloaded(from, persisted);
    }

    public final void setStatus(String from, CacheItem.Status status){
        if (cache != null) cache.setStatus(from, status);
    }

    public final void setProgress(String to, int progress){
        if (cache != null) cache.setProgress(to, progress);
    }

    public final void setProgressStatus(String to, int progress, CacheItem.Status status){
        if (cache != null) cache.setProgress(to, progress, status);
    }

    public final String getCacheDirectory(){
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Requests a download with no overwrite and no autoplay.
     */
    public final boolean downloadWithDefaults(String from) {
        return download(from, false, false, null);
    }

    /**
     * Returns true in three cases: the key is already pending, a cached file still exists on disk,
     * or a download was started. It returns false for a null or empty URI, a null cache, or no
     * network. For example, a cached entry whose file was removed from disk falls through to a
     * fresh download under a new file name.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        // Checked first so that a repeated request while a download runs neither starts a second
        // FileDownloader nor raises activeDownloads twice.
        if (isPending(from)) return true;

        if (cache != null && from != null && from.length() > 0){
            // With overwrite set, the cached copy is skipped and the file is downloaded again.
            if (!overwrite && cache.isCached(from)) {
                String path = cache.getPath(from);
                File pathFile = new File(path);
                if (pathFile.exists()) {
                    // Marks the entry READY and reports ALREADY_IN_CACHE instead of downloading.
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyCached(from, path);
                    return true; // file is already downloaded and cached
                }
            }
            // Without a connection the method returns false and nothing changes.
            if (NetworkState.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a call that starts a download raises activeDownloads and enters the
                // foreground, so each raise is lowered by that download's last event.
                startForegroundNotification(notification);

                // QUEUED is set before the downloader starts. The DOWNLOADING broadcast later
                // moves the entry to DOWNLOADING.
                cache.setStatus(from, CacheItem.Status.QUEUED);

                // ensure that cache directory exists
                File saveDir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists.
                saveDir.mkdirs();

                // Every started download, including an overwrite, gets a newly generated file name
                // in the map.
                String newFileName = cache.newFileName(from);
                cache.setFileName(from, newFileName);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.brarevio.mcniack.extra.FROM_URI", from);
                downloadIntent.putExtra("com.brarevio.mcniack.extra.TO_PATH", cache.getPath(from));
                downloadIntent.putExtra("com.brarevio.mcniack.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brarevio.mcniack.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download. Its results are then tied to
                // this map even if another cache file is selected meanwhile.
                downloadIntent.putExtra("com.brarevio.mcniack.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.brarevio.mcniack.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.brarevio.mcniack.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("com.brarevio.mcniack.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brarevio.mcniack.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The key is added to the pending set right after the downloader is started, so a
                // second call for the same URI returns early.
                startService(downloadIntent);
                addPending(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true once the request is accepted, although the deletion itself completes later on
     * FileDeleter. The outcome arrives as a DELETED or ERROR broadcast. It returns false for an
     * empty key, a null cache, no network, or an uncached entry.
     */
    public final boolean delete(final String from){
        if (cache != null && from != null && from.length() > 0 && NetworkState.isConnected() && cache.isCached(from)) {
            // the file is deleted asynchronously
            final String path = cache.getPath(from);
            // An empty path returns true without changing the entry.
            if (path != null && path.length() > 0){
                File pathFile = new File(path);
                if (pathFile.exists()) {
                    // On success the entry stays in the map, is marked not downloaded and is set
                    // to READY.
                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                            if (result){
                                cache.setDownloaded(from, false);
                                cache.setStatus(from, CacheItem.Status.READY);
                                broadcastDeleted(from, path);
                            } else broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // If the file is already gone, the entry is reset directly. Only the status
                    // change is reported; no DELETED broadcast is sent.
                    cache.setDownloaded(from, false);
                    cache.setStatus(from, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Kept as fields so they can be reattached to maps taken from the registry.
     */
    private AudioCacheMap.EntryRemovalListener deleteListener;
    private StatusListener cacheStatusListener;

    /**
     * If no map is registered under the name, a new one is created, registered and loaded.
     * Otherwise the registered map receives both listeners and, when merge is set, the current
     * map's entries. For example, calling selectCache("b", true) while "a" is current and "b" is
     * registered copies a's entries into b's map and makes it current. currentFileName is updated
     * last, after any load has started.
     */
    final void selectCache(String filename, boolean merge){
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null){
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            load(filename);
        } else { // cache already registered
            newCache.removalListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            if (merge && cache != null && newCache != cache) {
                // copy the entries of the current map
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFileName = filename;
    }

    // cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * A null map removes the name from the registry. An empty or null key is ignored.
     */
    public static void registerCache(String key, AudioCacheMap cache){
        if (key != null && key.length() > 0){
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cache != null)
                cacheRegistry.put(key, cache);
            else cacheRegistry.remove(key);
        }
    }
    /**
     * Returns null for an empty key, an unknown key, or a registry that has not been created yet.
     */
    public static AudioCacheMap getCache(String key){
        return key != null && key.length() > 0 && cacheRegistry != null ? cacheRegistry.get(key) : null;
    }

    // remembers in the preferences that the given cache file was not found
    private static void markNotFound(Context context, String filename){
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Safe to call with a null key or before any download; both cases return false.
     */
    final boolean isPending(String key){ return pendingDownloads != null && key != null && pendingDownloads.contains(key); }

    /**
     * Always saves the current map; only the file name varies.
     */
    final void save(String audioCacheFilename){
        startSaver(audioCacheFilename, cache);
    }
    /**
     * The intent carries only the file name, so the map is first put into the registry under that
     * name. A second save for the name already being saved is skipped, but a save for a different
     * name may start while another runs. On Android O and later, a service started with
     * startForegroundService must call startForeground shortly after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map){
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)){
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.brarevio.mcniack.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Skips empty names and the file that is already loading. Once the load starts, a matching
     * queued name is dropped.
     */
    final void load(String filename){
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)){
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.brarevio.mcniack.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName))
                queuedFileName = ""; // no longer queued
        }
    }

    private void broadcastAlreadyCached(String from, String to){
        Intent intent = new Intent()
                .setAction("com.brarevio.mcniack.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brarevio.mcniack.extra.FROM_URI", from)
                .putExtra("com.brarevio.mcniack.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Also sent a second time for downloads that AudioCacheUpdater records in another cache file.
     */
    final void broadcastDownloaded(String from, String to){
        Intent intent = new Intent()
                .setAction("com.brarevio.mcniack.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brarevio.mcniack.extra.FROM_URI", from)
                .putExtra("com.brarevio.mcniack.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The status is sent as its enum name string.
     */
    final void broadcastStatusChange(String key, CacheItem.Status status){
        Intent intent = new Intent()
                .setAction("com.brarevio.mcniack.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brarevio.mcniack.extra.STATUS", status.name())
                .putExtra("com.brarevio.mcniack.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String from, String to){
        Intent intent = new Intent()
                .setAction("com.brarevio.mcniack.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brarevio.mcniack.extra.FROM_URI", from)
                .putExtra("com.brarevio.mcniack.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call raises the counter, but all calls share one notification id, so a single
     * notification stands for every running download.
     */
    private void startForegroundNotification(Notification notification){
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Both timestamps start at 0, so nothing counts as unsaved until a change occurs. For example,
     * a change at 1000 ms followed by a SAVED result at 1200 ms gives false. A change stamped
     * after the saver started but before SAVED arrives also counts as saved.
     */
    private boolean hasUnsavedChanges(){ return lastChangeTime > lastSaveTime; }

    /**
     * Saves under currentFileName. While that name is empty, startSaver does nothing.
     */
    private void saveIfChanged(){
        if (hasUnsavedChanges()){
            save(currentFileName);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.context = getApplicationContext();
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O onward; older versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW; // no notification sound
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) // never keep the shared static map
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Attached here rather than in the constructor, so a map created in either place reports
        // status changes.
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.brarevio.mcniack.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brarevio.mcniack.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brarevio.mcniack.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brarevio.mcniack.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brarevio.mcniack.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.brarevio.mcniack.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brarevio.mcniack.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brarevio.mcniack.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Resetting to "" keeps the equals checks in startSaver and in the saver receiver
            // working from the first call.
            this.savingFileName = "";
        }
        if (loaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.brarevio.mcniack.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brarevio.mcniack.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brarevio.mcniack.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brarevio.mcniack.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            this.loadingFileName = "";
        }
        if (updaterReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.brarevio.mcniack.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brarevio.mcniack.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brarevio.mcniack.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SET_ITEM and START are accepted but do nothing. Any other unknown action is also
        // ignored.
        String action = intent.getAction();
        if (action.equals("com.brarevio.mcniack.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.brarevio.mcniack.AudioCache.action.SAVE_CACHE")){
            String audioCacheFilename = intent.getStringExtra("com.brarevio.mcniack.extra.FILENAME");
            if ((audioCacheFilename == null || audioCacheFilename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                audioCacheFilename = currentFileName; // if blank, use the currently set cache
            // With ONLY_IF_CHANGED, the save happens only when a change is newer than the last
            // completed save. A blank file name falls back to currentFileName.
            boolean onlyIfChanged = intent.getBooleanExtra("com.brarevio.mcniack.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                save(audioCacheFilename);
        } else if (action.equals("com.brarevio.mcniack.AudioCache.action.LOAD_CACHE")){
            String audioCacheFilename = intent.getStringExtra("com.brarevio.mcniack.extra.FILENAME");
            if ((audioCacheFilename == null || audioCacheFilename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                audioCacheFilename = currentFileName; // if blank, use the currently set cache
            load(audioCacheFilename);
        } else if (!action.equals("com.brarevio.mcniack.AudioCache.action.SET_ITEM")){
            if (action.equals("com.brarevio.mcniack.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.brarevio.mcniack.extra.FROM_URI"),
                        intent.getBooleanExtra("com.brarevio.mcniack.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.brarevio.mcniack.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.brarevio.mcniack.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.brarevio.mcniack.AudioCache.action.DELETE")) {
                delete(intent.getStringExtra("com.brarevio.mcniack.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFileName = "";
        }
        if (loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching both listeners stops a registered map, which can outlive the service in the
        // static registry, from calling back into this service.
        if (cache != null) { // prevent leak
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new LocalBinder that wraps this service on each bind.
        return new LocalBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent){
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Receives AudioCacheUpdater events
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarevio.mcniack.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.brarevio.mcniack.extra.KEY");
                if (from != null && from.length() > 0){
                    String to = intent.getStringExtra("com.brarevio.mcniack.extra.PATH");
                    if (intent.getBooleanExtra("com.brarevio.mcniack.extra.AUTOPLAY", false)){
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brarevio.mcniack.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped; the download result is
                                // still processed.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key was started by download or seen as DOWNLOADING, so its counter
                    // raise is undone here. A key that is not pending only gets the DOWNLOADED
                    // broadcast.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);

                        // Clamped at 0 so that unmatched events cannot drive the counter negative.
                        // stopForeground(true) also removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // nothing more to download
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ("com.brarevio.mcniack.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error both release a pending key in the same way. No broadcast
                // is sent for them.
                String from = intent.getStringExtra("com.brarevio.mcniack.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // nothing more to download
                    }
                }
            } else if ("com.brarevio.mcniack.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.brarevio.mcniack.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)){
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // nothing more to download
                    }
                }
            }
        }
    }

    // Receives FileDownloader events
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.brarevio.mcniack.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such events depend on the hasEntry check alone.
            boolean matchesCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.brarevio.mcniack.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.brarevio.mcniack.extra.FROM_URI");
                if (from != null && from.length() > 0 && (matchesCurrent || cache.hasEntry(from))) {
                    String to = intent.getStringExtra("com.brarevio.mcniack.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    // Also marks downloads that this instance did not start as pending, so their
                    // final event releases them.
                    addPending(from);
                    Intent downloadingIntent = new Intent()
                            .setAction("com.brarevio.mcniack.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.brarevio.mcniack.extra.FROM_URI", from)
                            .putExtra("com.brarevio.mcniack.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.brarevio.mcniack.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.brarevio.mcniack.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // The hasEntry check lets a URI that is in the current map update it, even if
                    // the download was started under another cache file.
                    if (matchesCurrent || cache.hasEntry(from)) {
                        String path = intent.getStringExtra("com.brarevio.mcniack.extra.TO_PATH");
                        cache.setDownloaded(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.brarevio.mcniack.extra.AUTOPLAY", false)){
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brarevio.mcniack.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed, because removing it would make
                        // isPending return false.
                        boolean contains = matchesCurrent || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(from, path);

                        // The counter is lowered only for downloads tied to this map or pending
                        // here.
                        if (contains) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // nothing more to download
                            }
                        }
                    }
                    // A result from another cache file is forwarded, with all original extras
                    // copied, to AudioCacheUpdater so it can record the download in that file.
                    // This happens even when the current map was also updated above.
                    if (!matchesCurrent) {
                        // the download belongs to another cache file, let AudioCacheUpdater record it there
                        String to = intent.getStringExtra("com.brarevio.mcniack.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && from != null && !from.isEmpty() && to != null && !to.isEmpty()){
                            Intent service = new Intent("com.brarevio.mcniack.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            service.putExtras(intent.getExtras());
                            service.putExtra("com.brarevio.mcniack.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            service.putExtra("com.brarevio.mcniack.extra.KEY", from);
                            service.putExtra("com.brarevio.mcniack.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            }
            if ("com.brarevio.mcniack.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String progressFrom = intent.getStringExtra("com.brarevio.mcniack.extra.FROM_URI");
                // Only updates the notification; the map's progress is not touched here.
                if (progressFrom != null && progressFrom.length() > 0 && (matchesCurrent || cache.hasEntry(progressFrom))) {
                    long totalBytes = intent.getLongExtra("com.brarevio.mcniack.extra.TOTAL_BYTES", 0);
                    long progressBytes = intent.getLongExtra("com.brarevio.mcniack.extra.PROGRESS_BYTES", 0);
                    String toPath = intent.getStringExtra("com.brarevio.mcniack.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null){
                        filename = toPath;
                        // Keeps the text after the last '/', or after the last '\' when there is
                        // no '/'. For example, "/x/audio/a1.mp3" gives "a1.mp3", and a path with
                        // no separator is shown whole.
                        int filenameIndex = filename.lastIndexOf('/');
                        if (filenameIndex < 0)
                            filenameIndex = filename.lastIndexOf('\\');
                        if (filenameIndex >= 0)
                            filename = filename.substring(filenameIndex + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so the ongoing notification itself is
                    // updated.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.brarevio.mcniack.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledFrom = intent.getStringExtra("com.brarevio.mcniack.extra.FROM_URI");
                if (cancelledFrom != null && cancelledFrom.length() > 0 && (matchesCurrent || cache.hasEntry(cancelledFrom))) {
                    // The status becomes CANCELLED for any accepted event, but the counter is
                    // lowered only when the download is tied to this map or pending.
                    cache.setStatus(cancelledFrom, CacheItem.Status.CANCELLED);
                    if (matchesCurrent || isPending(cancelledFrom)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cancelledFrom);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // nothing more to download
                        }
                    }
                }
            } else if ("com.brarevio.mcniack.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorFrom = intent.getStringExtra("com.brarevio.mcniack.extra.FROM_URI");
                if (errorFrom != null && errorFrom.length() > 0 && (matchesCurrent || cache.hasEntry(errorFrom))){
                    cache.setStatus(errorFrom, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.brarevio.mcniack.extra.ERROR_MESSAGE");
                    // With a message, the error broadcast names the file. Otherwise broadcastError
                    // sends an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorFrom, errorMessage);
                    } else broadcastError();
                    if (matchesCurrent || isPending(errorFrom)){
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(errorFrom);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // nothing more to download
                        }
                    }
                }
            }
        }
    }

    // Receives AudioCacheLoader events
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarevio.mcniack.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.brarevio.mcniack.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brarevio.mcniack.extra.MERGE_AND_DELETE", false);
                    boolean mergedWithPrevious = false;
                    if (mergeAndDelete) {
                        // For example, if "a" is current and "b" loads with MERGE_AND_DELETE, b's
                        // map gets a's entries and becomes the cache under "a". Then b's file is
                        // deleted, flagged not found and removed from the registry. If b's map is
                        // not registered, nothing happens.
                        if (loadedFilename.length() > 0 && !loadedFilename.equals(currentFileName)){
                            // merge the current entries into the loaded map and select it
                            AudioCacheMap loadedCache = getCache(loadedFilename);
                            if (loadedCache != null) {
                                loadedCache.removalListener = deleteListener;
                                loadedCache.statusListener = cacheStatusListener;
                                if (loadedCache != cache && cache != null)
                                    loadedCache.merge(cache);
                                cache = loadedCache;
                                registerCache(currentFileName, cache);
                                // the loaded cache file is deleted
                                File cacheFile = getFileStreamPath(loadedFilename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()){
                                    new FileDeleter(new FileDeleter.DeleteResultListener(){
                                        @Override
                                        public final void onDeleteResult(boolean result) {
                                            // result is not used
                                        }
                                    }).execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(loadedFilename);
                                }
                                mergedWithPrevious = true;
                            }
                        }
                    }
                    if (mergedWithPrevious) {
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                    } else if (!mergeAndDelete && loadedFilename.equals(currentFileName)) {
                        selectCache(loadedFilename, true);
                        if (loadedFilename.equals(queuedFileName))
                            queuedFileName = ""; // no longer queued
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        loadingFileName = ""; // no longer loading
                    }
                }
            } else if ("com.brarevio.mcniack.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("com.brarevio.mcniack.extra.FILENAME");
                // Only the load this service is tracking is reported, so stale results are
                // ignored.
                if (cancelledFilename != null && cancelledFilename.equals(loadingFileName)) {
                    broadcastCancelled(cancelledFilename);
                    loadingFileName = ""; // no longer loading
                }
            } else if ("com.brarevio.mcniack.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.brarevio.mcniack.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brarevio.mcniack.extra.MERGE_AND_DELETE", false);
                // For merge loads, a missing file is only recorded in preferences; no error is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, loadedFilename);
                } else if (loadedFilename != null && loadedFilename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = ""; // no longer loading
                }
            } else if ("com.brarevio.mcniack.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.brarevio.mcniack.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brarevio.mcniack.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete && loadedFilename != null && loadedFilename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = ""; // no longer loading
                }
            }
        }
    }

    // Receives AudioCacheSaver events
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarevio.mcniack.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.brarevio.mcniack.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFileName)) {
                    // Taken when the result arrives. Every change stamped before this moment
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent()
                            .setAction("com.brarevio.mcniack.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.brarevio.mcniack.extra.FILENAME", savedFilename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = ""; // no longer saving
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.brarevio.mcniack.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("com.brarevio.mcniack.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(savingFileName)) {
                    broadcastCancelled(cancelledFilename);
                    savingFileName = ""; // no longer saving
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.brarevio.mcniack.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFilename = intent.getStringExtra("com.brarevio.mcniack.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = ""; // no longer saving
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
