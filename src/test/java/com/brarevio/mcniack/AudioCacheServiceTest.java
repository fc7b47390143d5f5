/*
 * Tests the audio cache service under Robolectric against a local HTTP server that answers with a
 * whole body, an HTML page, a 404, or a body held partway by a latch. Each test binds the service
 * through Host, starts its actions as intents or calls it directly, and drives the main looper
 * with Host.runUntilBroadcast until a given local broadcast arrives. It then checks the
 * broadcasts, the service's map, the files on disk and the saved cache files. Host keeps every
 * broadcast in one list and received returns the last match in it, so tests clear the list before
 * a step whose own broadcast they wait for.
 */
package com.brarevio.mcniack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for action, broadcast and extra names; each use appends the suffix, such as
     * "DOWNLOAD" or "SAVED".
     */
    private static final String ACTION = "com.brarevio.mcniack.AudioCache.action.";
    private static final String BROADCAST = "com.brarevio.mcniack.AudioCache.broadcast.";
    private static final String EXTRA = "com.brarevio.mcniack.extra.";
    /**
     * Not a real MP3; its length sets the Content-Length the server sends, and with it the
     * progress maximum that downloadStoppedMidwayEndsCancelled checks.
     */
    private static final byte[] SONG = "ID3 not really a song, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    /**
     * Holds the /slow.mp3 handler after its first 10 bytes until a test or tearDown counts it
     * down; JUnit makes a new instance for each test, so each test gets a fresh latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", answer(200, "audio/mpeg", SONG));
        server.createContext("/page.mp3", answer(200, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/missing.mp3", answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)));
        // Declares the full length but writes only 10 bytes and flushes, so the downloader sees 10
        // of SONG.length bytes and waits for the rest. If the client has gone by the time the
        // latch opens, the write throws and the exchange is just closed.
        server.createContext("/slow.mp3", exchange -> {
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream out = exchange.getResponseBody();
                out.write(SONG, 0, 10);
                out.flush();
                release.await();
                out.write(SONG, 10, SONG.length - 10);
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A null log means broadcasts are recorded but not printed.
        host = new Host(null);
        // Binding creates the service inside Host, and the tests then call it as an in-process
        // client.
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
        // Frees a /slow.mp3 handler still waiting on the latch, so its thread is not left blocked
        // when the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * The fixed length passed to sendResponseHeaders becomes the Content-Length, and close ends
     * the exchange once the whole body is written.
     */
    private static HttpHandler answer(int code, String type, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    private Intent action(String name) {
        return new Intent(ACTION + name, null, host.app, AudioCacheService.class);
    }

    /**
     * Robolectric only queues the started intent; Host.runUntil later hands it to the service's
     * onStartCommand.
     */
    private void start(Intent intent) {
        host.app.startService(intent);
    }

    /** Selects a cache file that does not exist yet: the service loads it, finds nothing and keeps an empty map. */
    private void selectNewCache(String filename) throws Exception {
        AudioCacheService.registerCache(filename, null);
        host.broadcasts.clear();
        service.selectCache(filename, false);
        // The loader finds no file and broadcasts ERROR; waiting for it makes sure the empty map
        // is in place before the test goes on.
        host.runUntilBroadcast(BROADCAST + "ERROR");
        // Clears that ERROR so later waits and received calls see only the test's own broadcasts.
        host.broadcasts.clear();
    }

    private String download(String url) throws Exception {
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        return host.runUntilBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadStoresTheFileAndSavesTheMapWhenTheLastDownloadEnds() throws Exception {
        selectNewCache("downloads.json");
        String url = base + "song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // SAVED, not DOWNLOADED, is the last step: the map is saved only once the last running
        // download has ended.
        host.runUntilBroadcast(BROADCAST + "SAVED");

        assertTrue(service.isCached(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(url)).toPath()));
        assertEquals(service.getPath(url), host.received(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertNotNull(host.received(BROADCAST + "DOWNLOADING"));
        assertEquals("DOWNLOADED", host.received(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheLoader.read(host.app, "downloads.json").isCached(url));
    }

    @Test
    public void downloadRules() throws Exception {
        String url = base + "song.mp3";
        download(url);
        // the file is still there: nothing is fetched again
        host.broadcasts.clear();
        // The file is still in the cache, so the call returns true, answers at once with
        // ALREADY_IN_CACHE and the path, and queues no started service.
        assertTrue(service.downloadWithDefaults(url));
        assertEquals(service.getPath(url), host.runUntilBroadcast(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // a key already pending starts no second download
        String other = base + "song.mp3?again";
        assertTrue(service.downloadWithDefaults(other));
        assertTrue(service.downloadWithDefaults(other));
        // Both calls return true, but only one start is queued: the first call marks the key
        // pending and the second finds it so.
        assertNotNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(host.app).getNextStartedService());

        // no network: nothing changes
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the call returns false and adds no entry for the key.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadWithDefaults(base + "song.mp3?offline"));
        assertFalse(service.hasEntry(base + "song.mp3?offline"));
    }

    @Test
    public void refusedDownloadsEndInErrorWithNoFile() throws Exception {
        // Both an HTML content type and a 404 must be refused; in each case the entry ends as
        // ERROR and no file is left at its path.
        for (String name : new String[]{"page.mp3", "missing.mp3"}) {
            String url = base + name;
            // Clearing before each URL makes the wait stop at this URL's ERROR and not the
            // previous one's.
            host.broadcasts.clear();
            service.downloadWithDefaults(url);
            host.runUntilBroadcast(BROADCAST + "ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getPath(url)).exists());
        }
    }

    @Test
    public void downloadStoppedMidwayEndsCancelled() throws Exception {
        String url = base + "slow.mp3";
        service.downloadWithDefaults(url);
        host.runUntilBroadcast(BROADCAST + "DOWNLOADING");
        // the foreground notification shows the progress so far
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the notification shows 10, the bytes flushed before the latch, since
        // progress reaches it on another thread.
        host.runUntil("the progress notification", () -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 10;
        });
        assertEquals(SONG.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The downloader is stopped while the server still holds the body; only then is the latch
        // opened, so the download cannot finish first.
        host.stop(FileDownloader.class);
        release.countDown();
        // Waits for the downloader's own CANCELLED broadcast; by then the entry is CANCELLED and
        // the partial file is gone.
        host.runUntilBroadcast("com.brarevio.mcniack.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "song.mp3";
        String path = download(url);
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, host.runUntilBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteThatFailsBroadcastsError() throws Exception {
        String url = base + "song.mp3";
        String path = download(url);
        // a non-empty directory where the file was cannot be deleted
        new File(path).delete();
        assertTrue(new File(path, "inside").mkdirs());
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        Intent error = host.runUntilBroadcast(BROADCAST + "ERROR");
        // The error message is the app's formatted string with the path filled in, and the entry
        // stays cached.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void savedMapLoadsInAFreshService() throws Exception {
        String url = base + "song.mp3";
        String path = download(url);
        // SAVE_CACHE writes the map to the named file and echoes that name in the SAVED broadcast.
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("saved.json", host.runUntilBroadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // nothing changed since: ONLY_IF_CHANGED starts no saver
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // A condition that holds at once gives exactly one pass: the queued SAVE_CACHE intent is
        // handed to the service and the looper idled, after which no further start may be waiting.
        host.runUntil("the start", () -> true);
        assertNull(shadowOf(host.app).getNextStartedService());

        // a fresh service, as after a restart of the app
        host.stop(AudioCacheService.class);
        AudioCacheService.registerCache("saved.json", null);
        host.broadcasts.clear();
        AudioCacheService fresh = host.bind(AudioCacheService.class);
        assertFalse(fresh.hasEntry(url));
        fresh.selectCache("saved.json", false);
        host.runUntilBroadcast(BROADCAST + "LOADED");
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getPath(url));
    }

    @Test
    public void loadRules() throws Exception {
        // a missing cache file broadcasts ERROR
        AudioCacheService.registerCache("absent.json", null);
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent.json"));
        assertEquals("", host.runUntilBroadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));

        // MERGE_AND_DELETE folds the file's entries into the current map and deletes the file
        String url = base + "song.mp3";
        download(url);
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other.json"));
        host.runUntilBroadcast(BROADCAST + "SAVED");
        AudioCacheService.registerCache("other.json", null);
        // A new instance plus an empty current.json means the entry can only come back through the
        // merge.
        host.stop(AudioCacheService.class);
        service = host.bind(AudioCacheService.class);
        selectNewCache("current.json");
        // The loader is started directly with MERGE_AND_DELETE, so its entries go into the
        // service's current map.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntilBroadcast(BROADCAST + "LOADED");
        // The file may be deleted after LOADED is sent, so this polls until it is gone.
        host.runUntil("the merged file's deletion", () -> !host.app.getFileStreamPath("other.json").exists());
        assertTrue(service.isCached(url));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        selectNewCache("first.json");
        String url = base + "song.mp3";
        service.downloadWithDefaults(url);
        // The switch comes while the download is still running; when it ends, AudioCacheUpdater
        // records it in first.json, and the current map for second.json does not hold it.
        service.selectCache("second.json", false);
        host.runUntilBroadcast(BROADCAST + "DOWNLOADED");
        assertNotNull(host.received("com.brarevio.mcniack.AudioCacheUpdater.broadcast.SAVED"));
        assertTrue(AudioCacheLoader.read(host.app, "first.json").isCached(url));
        assertFalse(service.isCached(url));
    }

    @Test
    public void boundClientsSetEntriesAndTheEldestIsDroppedPastTheSize() throws Exception {
        String url = base + "song.mp3";
        String path = download(url);
        host.broadcasts.clear();
        // Sets progress and status in one call and broadcasts STATUS_CHANGE with the new status
        // name.
        service.setProgressStatus("key", 40, CacheItem.Status.QUEUED);
        assertEquals(40, service.getItem("key").progress);
        assertEquals("QUEUED", host.runUntilBroadcast(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        // With url and "key" already present, adding defaultCacheSize() minus one more keys gives
        // one entry past the size; for a size of 10 that is url, key and key1 to key9, 11 entries.
        // The eldest, url, is dropped and its file deleted with a DELETED broadcast.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++)
            service.setStatus("key" + i, CacheItem.Status.READY);
        assertFalse(service.hasEntry(url));
        assertEquals(path, host.runUntilBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }
}
