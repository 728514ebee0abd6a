/*
 * Reads a saved cache map from the app's private files on the IntentService worker thread and
 * registers it with AudioCacheService under its file name. It then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras copied onto the reply. AudioCacheUpdater also
 * calls load directly, without registering the result.
 */
package com.fenrorio.tiengmuadengu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService before it broadcasts LOADED. MERGE_AND_DELETE is handed back as given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The map gets no delete listener, so if the file holds more items than
        // defaultCacheSize(), the oldest are evicted during read and their files are deleted with
        // no callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only after read has finished without an exception, so a broken
            // file never replaces the map already registered under this name.
            AudioCacheService.registerCacheMap(fileName, load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException exp) {
            result = "FILE_NOT_FOUND";
        } catch (IOException exp) {
            exp.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.fenrorio.tiengmuadengu.AudioCacheLoader.broadcast." + result, intent);
    }
}
