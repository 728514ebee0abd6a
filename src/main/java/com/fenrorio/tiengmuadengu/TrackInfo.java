/*
 * Immutable holder of three tag strings, each fixed at construction.
 */
package com.fenrorio.tiengmuadengu;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
