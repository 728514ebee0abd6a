/*
 * A mutable record that AudioCacheMap stores and guards with its own lock. copy gives callers a
 * detached snapshot.
 */
package com.fenrorio.tiengmuadengu;

/**
 * What the audio cache knows of one URI: the local file, the download status and progress, and
 * whether the file is kept in the cache.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * These defaults make a new item mean no file, READY, progress 0 and not retained, which is
     * what empty() returns.
     */
    String path = "";
    Status status = Status.READY;
    int progress;
    boolean retained;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.progress = progress;
        item.retained = retained;
        return item;
    }
}
