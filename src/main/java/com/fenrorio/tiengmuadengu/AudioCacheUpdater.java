/*
 * Marks one URI as downloaded in a named cache file on the IntentService worker thread, then
 * broadcasts SAVED or ERROR. The registered map is used if one exists; otherwise the file is
 * loaded, or an empty map is started, then changed and saved. The service runs in the foreground
 * under the notification that AudioCacheSaver builds.
 */
package com.fenrorio.tiengmuadengu;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the current cache, and saves that file. Its broadcasts hand back the extras it was
 * given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.fenrorio.tiengmuadengu.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so the live cache sees the update. A map
            // loaded here is saved and then discarded, never registered.
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, cacheFileName);
                } catch (FileNotFoundException exp) {
                    // a cache file not saved yet starts empty
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Each setter creates the item if it is missing, which can evict the map's least
            // recently used item and delete its file.
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setRetained(key, true);
            // setStatus may notify the registered map's statusListener, on this worker thread.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, cacheFileName, map);
        } catch (IOException exp) {
            exp.printStackTrace();
            result = "ERROR";
        }
        // An IOException from either load or save ends as ERROR.
        AudioCacheSaver.broadcast(this, PREFIX + "AudioCacheUpdater.broadcast." + result, intent);
    }
}
