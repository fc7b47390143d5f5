package com.brarevio.mcniack;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, title, image, description, flags and tracks.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String title;
    public final String image;
    public final String description;
    public final int flags;
    public final List<Track> tracks;

    private Playlist(String id, String name, String title, String image, String description, int flags, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.image = image;
        this.description = description;
        this.flags = flags;
        // Copied and wrapped, so later changes to the source list, such as an expander's, never
        // show here.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** The playlist that a loaded file holds. */
    public Playlist(PlaylistFile file, Context context) {
        this(file.id, file.name, file.title, file.image, file.description, file.flags, file.tracks);
    }

    /**
     * A playlist file in the app's private files: JSON with the time of its save ("saved", in
     * milliseconds), the playlist's fields and its tracks ({"file", "title", "description", "type"}).
     */
    public static class PlaylistFile {
        /**
         * STARTED until load begins. FAILED is set only on a read or parse error. CANCELLED comes
         * from outside.
         */
        public enum LoadState { STARTED, RUNNING, CANCELLED, FAILED, FINISHED }

        /** Set to CANCELLED by another thread to stop a running load. */
        public volatile LoadState state = LoadState.STARTED;
        /** When the file was saved. */
        public long timestampMillis;
        String id = "";
        String name = "";
        String title = "";
        String image = "";
        String description = "";
        int flags;
        /**
         * load appends, so loading twice into one instance doubles the tracks.
         */
        final List<Track> tracks = new ArrayList<>();

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file holding playlist, to save. */
        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            title = playlist.title;
            image = playlist.image;
            description = playlist.description;
            flags = playlist.flags;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app file filename, checking between tracks whether the load was cancelled.
         * Throws FileNotFoundException when the file is absent and IOException when it is unreadable.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts returns with every field at its default.
            if (isCancelled())
                return;
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0)
                    bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // "saved", "id" and each track's "file" are required: a missing one throws
                // JSONException, which becomes IOException. The other fields default to "" or 0.
                timestampMillis = json.getLong("saved");
                id = json.getString("id");
                name = json.optString("name");
                title = json.optString("title");
                image = json.optString("image");
                description = json.optString("description");
                flags = json.optInt("flags");
                JSONArray list = json.getJSONArray("tracks");
                for (int i = 0; i < list.length(); i++) {
                    // Returning here keeps the tracks read so far and leaves the state CANCELLED.
                    if (isCancelled())
                        return;
                    JSONObject track = list.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
            } catch (FileNotFoundException e) {
                state = LoadState.FAILED;
                // FileNotFoundException is an IOException, so it is caught first and rethrown as
                // is; callers can tell a missing file from a broken one.
                throw e;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel that arrives after the last track keeps CANCELLED.
            if (!isCancelled())
                state = LoadState.FINISHED;
        }

        /** Writes the playlist to the app file filename, with the current time as its save time. */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONArray list = new JSONArray();
                for (Track track : tracks)
                    list.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                // "saved" is the current time; load reads it back as timestampMillis for the age
                // check.
                JSONObject json = new JSONObject()
                        .put("saved", System.currentTimeMillis())
                        .put("id", id).put("name", name).put("title", title).put("image", image)
                        .put("description", description).put("flags", flags)
                        .put("tracks", list);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes a playlist with the given id and name and one track per file of the string arrays.
     */
    public static class PlaylistExpander {
        /**
         * No failed state: expand has no error path of its own.
         */
        public enum ExpandState { STARTED, RUNNING, CANCELLED, FINISHED }

        /** Set to CANCELLED by cancel(), from another thread, to stop a running expansion. */
        public volatile ExpandState state = ExpandState.STARTED;
        public String title;
        public String image;
        public String description;
        public int flags;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** Adds one track per file, with the same index's title, description and type. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Cancelled before starting: no tracks are added.
            if (isCancelled())
                return this;
            state = ExpandState.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files, else
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled())
                    return this;
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpandState.FINISHED;
            return this;
        }

        public Playlist build() {
            // Also builds after a cancel, with the tracks added so far; callers check isCancelled.
            return new Playlist(id, name, title, image, description, flags, tracks);
        }
    }
}
