/*
 * Immutable value holder: both fields are fixed once in the constructor and never change.
 */
package com.fenrorio.tiengmuadengu;

import android.net.Uri;

/**
 * The end of a LoadResultRequest: the track's local, playable file, or none, and whether the file
 * had to be downloaded for it.
 */
final class LoadResult {
    /**
     * Null when LoadResultRequest ended with an error or a cancel.
     */
    final Uri file;
    final boolean downloaded;

    LoadResult(Uri file, boolean downloaded) {
        this.file = file;
        this.downloaded = downloaded;
    }
}
