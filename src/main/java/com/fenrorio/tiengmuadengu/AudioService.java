package com.fenrorio.tiengmuadengu;

/**
 * The playback service. It keeps the playlist that the playlist service last loaded or expanded.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
