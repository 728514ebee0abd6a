package com.fenrorio.tiengmuadengu;

import android.net.Uri;

/**
 * The end of a LoadResultRequest: the track's local, playable file, or none.
 */
final class LoadResult {
    final Uri file;

    LoadResult(Uri file) {
        this.file = file;
    }
}
