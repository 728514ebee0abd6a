/*
 * Has a single method, so a lambda can serve as the callback.
 */
package com.fenrorio.tiengmuadengu;

/**
 * Told on the main thread of a track's tags; info is null when the file has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
