/*
 * Tests the playlist manager service's load, expand, save and cancel actions under Robolectric.
 * Each test writes playlist JSON into the app's files with copyIn, starts intents that Host hands
 * to the service, and waits for one of the ending broadcasts. It then checks the broadcast's
 * extras, the current playlist and the status that readStatus returns. The current playlist is
 * static state of PlaylistManager, so setUp clears it to keep one test's playlist out of the next.
 */
package com.brarevio.mcniack;

import static com.brarevio.mcniack.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.brarevio.mcniack.PlaylistManager.extra.";
    /**
     * %d takes the saved time in milliseconds: tests pass the current time for a fresh playlist
     * and an older one for a stale one. The single track and flags 3 are what later asserts
     * compare.
     */
    private static final String PLAYLIST = "{\"saved\": %d, \"id\": \"pl-7\", \"name\": \"course\", \"title\": \"A course\","
            + " \"image\": \"course.png\", \"description\": \"Listen in order\", \"flags\": 3,"
            + " \"tracks\": [{\"file\": \"old.mp3\", \"title\": \"Old\", \"description\": \"\", \"type\": \"speech\"}]}";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(null);
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void copyIn(String filename, String content) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name in the app's files
        // directory.
        try (FileOutputStream out = host.app.openFileOutput(filename, 0)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to PlaylistManager carrying the filename extra; the cancel test
        // passes a null filename.
        return new Intent(action, null, host.app, PlaylistManager.class)
                .putExtra(EX_FILENAME, filename);
    }

    /** Starts the intent and runs until one of the endings is broadcast. */
    private Intent run(Intent intent, String... endings) throws Exception {
        // Clears the old broadcasts so the wait returns an ending of this run, not one left from
        // an earlier step.
        host.broadcasts.clear();
        host.app.startService(intent);
        return host.runUntilBroadcast(endings);
    }

    private PlaylistStatus status() {
        return readStatus(host.app);
    }

    @Test
    public void loadMakesThePlaylistCurrent() throws Exception {
        copyIn("course.json", String.format(PLAYLIST, System.currentTimeMillis()));
        // Waiting for either ending means a failed load also stops the wait, and the action assert
        // then shows which one came.
        Intent loaded = run(createLoadIntent(host.app, "course.json"), BRC_PLAYLIST_LOADED, BRC_PLAYLIST_NOT_LOADED);
        assertEquals(BRC_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("pl-7", loaded.getStringExtra(EX_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertEquals("A course", current.title);
        assertEquals("old.mp3", current.tracks.get(0).file);
        // The loaded playlist is the very object AudioService.playlist holds, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandAddsOneTrackAFileAndSaves() throws Exception {
        copyIn("course.json", String.format(PLAYLIST, System.currentTimeMillis()));
        run(createLoadIntent(host.app, "course.json"), BRC_PLAYLIST_LOADED);
        Intent expand = intent(ACTION_EXPAND, "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EX_SAVE_AFTER_EXPANDING, true);
        // The expand saves to the file named in the intent, and the SAVED broadcast echoes that
        // name; ERROR is also awaited so a failure ends the wait.
        assertEquals("expanded.json", run(expand, BRC_PLAYLIST_SAVED, BRC_ERROR).getStringExtra(EX_FILENAME));
        assertEquals("pl-7", host.received(BRC_PLAYLIST_EXPANDED).getStringExtra(EX_PLAYLIST_ID));

        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        String[] types = host.app.getResources().getStringArray(R.array.playlist_track_types);
        Playlist expanded = getCurrentPlaylist();
        // The track list gets one track for each entry of the files array, with title and type
        // from the same index, while title and flags stay those of the loaded playlist.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(types[2], expanded.tracks.get(2).type);
        assertEquals("A course", expanded.title);
        assertEquals(3, expanded.flags);
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        copyIn("course.json", String.format(PLAYLIST, System.currentTimeMillis()));
        run(createLoadIntent(host.app, "course.json"), BRC_PLAYLIST_LOADED);
        Playlist saved = getCurrentPlaylist();
        run(intent(ACTION_SAVE, "copy.json"), BRC_PLAYLIST_SAVED, BRC_ERROR);
        assertEquals(PlaylistStatus.SAVED, status());

        // With the current playlist cleared, the load must build a new object from copy.json, so
        // the comparisons check what the file holds.
        setCurrentPlaylist(null);
        run(createLoadIntent(host.app, "copy.json"), BRC_PLAYLIST_LOADED, BRC_PLAYLIST_NOT_LOADED);
        Playlist loaded = getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.image, loaded.image);
        assertEquals(saved.description, loaded.description);
        assertEquals(saved.flags, loaded.flags);
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        assertEquals(saved.tracks.get(0).title, loaded.tracks.get(0).title);
        assertEquals(saved.tracks.get(0).type, loaded.tracks.get(0).type);
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        copyIn("course.json", String.format(PLAYLIST, System.currentTimeMillis()));
        // Creating the instance first gives a worker looper that can be paused before any intent
        // arrives.
        PlaylistManager manager = host.service(PlaylistManager.class);
        // hold the worker thread so that the cancel comes while the load is under way
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // With the worker paused, the load cannot run before the cancel reaches the service.
        shadowOf(worker).pause();
        host.app.startService(createLoadIntent(host.app, "course.json"));
        host.app.startService(intent(ACTION_CANCEL, null));
        // Polls until Host has handed both queued intents to the service; only then is the worker
        // let go.
        host.runUntil("the intents handed on", () -> shadowOf(host.app).peekNextStartedService() == null);
        shadowOf(worker).unPause();
        host.runUntilBroadcast(BRC_ERROR);
        // The cancelled load ends with ERROR, the CANCELLED_LOADING status and no current
        // playlist.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void loadRules() throws Exception {
        Intent missing = run(createLoadIntent(host.app, "none.json"), BRC_PLAYLIST_NOT_LOADED);
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EX_STATUS));

        // Saved two days earlier, 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms ago, so the load ends
        // NOT_LOADED with STALE.
        copyIn("old.json", String.format(PLAYLIST, System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        Intent stale = run(intent(ACTION_LOAD, "old.json"), BRC_PLAYLIST_NOT_LOADED);
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EX_STATUS));

        // Cut off inside the tracks array, so the JSON cannot be parsed and the load reports
        // ERROR_LOADING.
        copyIn("corrupt.json", "{\"saved\": 1, \"tracks\": [");
        Intent corrupt = run(createLoadIntent(host.app, "corrupt.json"), BRC_PLAYLIST_NOT_LOADED);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), corrupt.getStringExtra(EX_STATUS));

        // A blank filename ends in ERROR rather than NOT_LOADED, and still with the ERROR_LOADING
        // status.
        Intent unnamed = run(intent(ACTION_LOAD, ""), BRC_ERROR);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), unnamed.getStringExtra(EX_STATUS));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        // setUp left no current playlist, so expand and save each end in ERROR with their own
        // status, and the status read afterwards is that of the later save.
        Intent expand = run(intent(ACTION_EXPAND, "x.json"), BRC_ERROR);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), expand.getStringExtra(EX_STATUS));
        Intent save = run(intent(ACTION_SAVE, "x.json"), BRC_ERROR);
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), save.getStringExtra(EX_STATUS));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }
}
