/*
 * Holds the current playlist in a volatile static, so a playlist set on a manager's worker thread
 * is seen by any thread that reads it; loads and expansions simply replace it.
 */
package com.brirenex.lgunedannauralkp;

/**
 * Keeps the playlist the playlist managers hand it. They call it on their worker threads.
 */
public final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    /** A freshly loaded playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    /** The playlist an expansion made. */
    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
