package com.brarevio.mcniack;

import static com.brarevio.mcniack.PlaylistManager.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app under Robolectric, its host here, and prints every local broadcast it sends:
 * AudioCacheService downloads the URL -Durl and saves its cache map, then PlaylistManager loads the
 * playlist file -Dplaylist (copied into the app's files, as a user copies a file onto the phone),
 * expands it with the app's string arrays and saves it. Not one of the tests: the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String CACHE = "com.brarevio.mcniack.AudioCache.";
    private static final String EXTRA = "com.brarevio.mcniack.PlaylistManager.extra.";

    @Test
    public void start() throws Exception {
        Host host = new Host(System.out);
        host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.brarevio.mcniack.extra.FROM_URI", System.getProperty("url")));
        // ERROR also ends the wait, so a failed download still goes on to saving the map.
        host.runUntilBroadcast(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR");
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.brarevio.mcniack.extra.FILENAME", "audio_cache.json"));
        host.runUntilBroadcast(CACHE + "broadcast.SAVED");

        File playlist = new File(System.getProperty("playlist"));
        // The load is given a bare file name from the app's files, so the playlist is copied there
        // first. REPLACE_EXISTING lets a later run overwrite the copy.
        Files.copy(playlist.toPath(), host.app.getFileStreamPath(playlist.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        host.app.startService(createLoadIntent(host.app, playlist.getName()));
        host.runUntilBroadcast(BRC_PLAYLIST_LOADED, BRC_PLAYLIST_NOT_LOADED, BRC_ERROR);
        // Each step waits for its broadcast before the next is started, so expanding sees the
        // playlist just loaded.
        host.app.startService(new Intent(ACTION_EXPAND, null, host.app, PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        host.runUntilBroadcast(BRC_PLAYLIST_EXPANDED, BRC_ERROR);
        host.app.startService(new Intent(ACTION_SAVE, null, host.app, PlaylistManager.class)
                .putExtra(EX_FILENAME, playlist.getName()));
        host.runUntilBroadcast(BRC_PLAYLIST_SAVED, BRC_ERROR);
        // Destroys the services still running and stops recording broadcasts.
        host.close();
    }
}
