package com.vellalia.animalsounds;

/**
 * The audio service. The playlist managers hand it the playlists they load and expand.
 */
public class AudioService {

    private static volatile Playlist playlist;

    private static volatile Playlist parentPlaylist;

    /** Keeps the playlist that a manager has loaded. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Keeps the raw playlist that a manager has expanded. */
    static void onPlaylistExpanded(Playlist parent) {
        parentPlaylist = parent;
    }
}
