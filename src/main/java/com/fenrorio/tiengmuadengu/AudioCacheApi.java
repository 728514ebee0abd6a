/*
 * Declares what callers can ask of the bound cache service: select a cache file, download a URI,
 * and ask whether and where a URI is cached.
 */
package com.fenrorio.tiengmuadengu;

/**
 * The calls that the app makes on the bound AudioCacheService.
 */
public interface AudioCacheApi {
    void selectCache(String keyFileName);

    boolean download(String fromFileOrURI);

    boolean isInCache(String fromUri);

    String getCachePath(String fromUri);
}
