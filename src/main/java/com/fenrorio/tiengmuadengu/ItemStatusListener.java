/*
 * Declares one callback that receives a cache key together with the status that key has just
 * taken.
 */
package com.fenrorio.tiengmuadengu;

/**
 * Told of each change of a cache item's status.
 */
public interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
