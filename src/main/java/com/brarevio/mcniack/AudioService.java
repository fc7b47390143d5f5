package com.brarevio.mcniack;

/**
 * Stand-in for the player side of the app: PlaylistManager hands it each loaded or expanded
 * playlist, which it keeps for playback. No playback engine is part of this project.
 */
public final class AudioService {
    /** The playlist last handed to the player. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Runs on the PlaylistManager worker thread; the volatile field makes the playlist visible to
     * other threads.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
