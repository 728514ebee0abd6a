/*
 * Runs an Android service that owns the active in-memory audio cache map, starts downloads, loads
 * and saves of cache files through other services, and follows their outcomes through local
 * broadcasts. Callers pick a cache by file name; maps are kept in a static registry keyed by that
 * name, so a map can be published before a saver service is started with only the name. Four
 * receivers registered in onCreate handle outcomes from the downloader, saver, loader and updater
 * services. They share three kinds of state: the loading and saving names that allow one load and
 * one save of a name at a time, the pending set and counter that control the foreground
 * notification, and the two timestamps that decide whether the cache needs saving again.
 */
package com.fenrorio.tiengmuadengu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose load is in flight. It is null until onCreate registers the
     * loader receiver and sets it to "". startLoading will not start a second load of the same
     * name, and the loader receiver clears it when that load ends.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose save is in flight. startSaver will not start a second save of
     * the same name, and the saver receiver clears it on any outcome for that name.
     */
    private String savingFileName;
    /**
     * A load to start once the running save ends. Each saver outcome for the saving name starts it
     * and clears it, and starting or finishing a load of that name also clears it.
     */
    private String pendingLoadFileName = "";
    /**
     * Set each time the active cache changes, through a status change or a finished load.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastRequestTime;
    /**
     * Set only when a save of the in-flight name reports SAVED, so a cancelled or failed save
     * leaves the cache marked as changed.
     */
    private long lastSaveTime;
    /**
     * Number of startDownload calls that have raised the foreground notification and not yet given
     * it back. decrementActiveDownloads leaves the foreground state once this reaches zero.
     */
    private int activeDownloadCount;
    /**
     * URIs whose download started and whose end state has not been handled yet. The field is null
     * whenever the set would be empty. It lets the downloader receiver and the updater receiver
     * each give back a download's count at most once between them.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates rebuild the same notification under the id that
     * startForeground uses.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * Process-wide registry of cache maps shared by every instance of this service, created on
     * first registration. ConcurrentHashMap rejects null keys and values, which is why
     * registerCacheMap filters both before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the selected cache. It stays empty until selectCache runs. Each download is tagged
     * with it, so outcomes can be matched back after the cache has been switched.
     */
    private String currentCacheFileName = "";
    /**
     * Reports a map's own deletions: a DELETED broadcast when the file was removed, otherwise an
     * ERROR broadcast with a message built from the value.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String value, boolean removed) {
            if (removed) {
                broadcastDeleted(key, value);
            }
            else {
                broadcastErrorMessage(
                    key,
                    getString(R.string.unable_to_delete_file, value));
            }
        }
    };
    /**
     * Default map sized by defaultCacheSize, so a map exists before any cache is selected. Only
     * the delete listener is passed here; onCreate attaches the status listener.
     */
    private AudioCacheMap cacheMap =
        new AudioCacheMap(
            AudioCacheService.defaultCacheSize(),
            mapDeleteListener
        );
    /**
     * Receives every status change of an item in the active map. It marks the cache as changed,
     * broadcasts the change locally, and forwards it to statusListener when one is set.
     */
    private ItemStatusListener cacheItemListener = new ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Touching the request time makes hasUnsavedChanges true, so the next saveIfChanged
            // writes this change.
            AudioCacheService.this.updateLastRequestTime();

            // local broadcast
            AudioCacheService.this.broadcastStatusChange(key, status);

            // service instance
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional in-process listener for item status changes; it is skipped while null.
     */
    private ItemStatusListener statusListener;

    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheService() {
    }

    /**
     * Size passed to every new map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles outcomes from AudioCacheSaver. It acts only when the FILENAME extra names the save
     * in flight, so outcomes of a save that was replaced by a later startSaver call are ignored.
     * Each of the three outcomes frees the save slot and then starts any deferred load. Only SAVED
     * stamps lastSaveTime, so after a cancelled or failed save hasUnsavedChanges still reports
     * true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenrorio.tiengmuadengu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String keyFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FILENAME");
                if (keyFileName != null && keyFileName.equals(savingFileName)) {
                    // Example: the last request at 1000 ms and this save at 2000 ms leave
                    // hasUnsavedChanges false until the next change.
                    updateLastSaveTime();
                    AudioCacheService.this.broadcastSaved(keyFileName);
                    // Frees the slot, so startSaver accepts this name again.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.fenrorio.tiengmuadengu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String keyFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FILENAME");
                if (keyFileName != null && keyFileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(keyFileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.fenrorio.tiengmuadengu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String keyFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FILENAME");
                if (keyFileName != null && keyFileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Non-null while registered with the local broadcast manager; onCreate and onDestroy use it to
     * avoid registering twice.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Counts each call, so decrementActiveDownloads leaves the foreground state only after every
     * started request has given its count back. The same id is reused, so repeated calls replace
     * one notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under the given name, which the SAVE_CACHE action may set to something
     * other than the current name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. A different name
     * replaces savingFileName, after which the saver receiver ignores outcomes of the earlier
     * save.
     */
    private void startSaver(String keyFileName, AudioCacheMap putCache) {
        // only save one at a time
        if (keyFileName != null && keyFileName.length() > 0 && putCache != null &&
            !keyFileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the name, so the map is placed in the registry under
            // that name first.
            registerCacheMap(keyFileName, putCache);

            saveIntent.putExtra("com.fenrorio.tiengmuadengu.extra.FILENAME", keyFileName);
            savingFileName = keyFileName;

            // ContextCompat starts a foreground service on API 26 and later, and a plain service
            // before that.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Stores the map under the name, or removes the entry when the map is null. An empty or null
     * name is ignored.
     */
    static public void registerCacheMap(String keyFileName, AudioCacheMap map) {
        if (keyFileName != null && keyFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(keyFileName, map);
                }
                else {
                    cacheMaps.remove(keyFileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name has no
     * entry.
     */
    static public AudioCacheMap getCacheMap(String keyFileName) {
        AudioCacheMap map = null;
        if (keyFileName != null && keyFileName.length() > 0 &&
            cacheMaps != null) {
            map = cacheMaps.get(keyFileName);
        }
        return map;
    }

    /**
     * Makes the map registered under keyFileName the active one. With no registered map it creates
     * an empty placeholder, registers it and starts loading the file. The LOADED broadcast later
     * calls this again with mergeFirst true. If the registry then holds a different map for the
     * name, the placeholder's items are merged into it. If it still holds the placeholder, newMap
     * equals cacheMap and nothing is merged.
     */
    private void switchCacheMap(final String keyFileName, boolean mergeFirst) {
        AudioCacheMap newMap = getCacheMap(keyFileName);

        if (newMap == null) {
            cacheMap =
                new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(),
                    mapDeleteListener
                );
            // The constructor only takes the delete listener, so the status listener is set on the
            // field.
            cacheMap.statusListener = cacheItemListener;

            // Registering before the load starts lets the LOADED branch find a map for this name
            // even if the loader stores none.
            registerCacheMap(keyFileName, cacheMap);

            // lazy load
            startLoading(keyFileName);

        }
        else {
            // A map taken from the registry may carry no listeners or another instance's, so both
            // are pointed at this service.
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = cacheItemListener;

            // With mergeFirst, items from the map being left are kept. selectCache passes false
            // when it has just saved the old map under its own name.
            if (mergeFirst && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }

            cacheMap = newMap;
        }
        // Set in both branches, including while the load still runs, so the loader receiver
        // accepts LOADED for this name.
        currentCacheFileName = keyFileName;
    }

    /**
     * Takes the registered map of another cache file, merges the active map into it, and makes it
     * the active map under the current name. It then deletes that file, flags it as not found and
     * drops its registry entry. It returns true only when the name differs from the current one
     * and has a registered map. Example: with current "a" and fileName "b", map b receives a's
     * items, becomes cacheMap, is registered under "a", and file b is deleted while "notfound_b"
     * is set.
     */
    private boolean mergeAndDelete(String fileName) {
        boolean deleted = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentCacheFileName)) {
            AudioCacheMap mergeCache = getCacheMap(fileName);
            if (mergeCache != null) {
                mergeCache.deleteListener = mapDeleteListener;
                mergeCache.statusListener = cacheItemListener;
                if (mergeCache != cacheMap && cacheMap != null) {
                    mergeCache.mergeFrom(cacheMap);
                }
                // The merged map replaces the active one, so items from both files survive.
                cacheMap = mergeCache;
                // Registered under the current name, so later lookups and saves of that name reach
                // the merged map.
                registerCacheMap(currentCacheFileName, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File currentCacheFile = getFileStreamPath(fileName);
                String currentCachePath = currentCacheFile.getAbsolutePath();

                // Deletion runs as an async task whose result is not checked.
                if (currentCacheFile.exists()) {
                    //noinspection deprecation
                    new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // the result is not used
                            }
                        }
                    ).execute(currentCachePath);
                }
                // The flag stops requestMergeAndDelete from asking the loader for this file again.
                markNotFound(this, fileName);
                deleted = true;

                // remove from the map of in-memory maps
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
            }
        }
        return deleted;
    }

    /**
     * Handles outcomes from AudioCacheLoader for two kinds of load, told apart by the
     * MERGE_AND_DELETE extra. Ordinary loads are started by startLoading, and merge loads by
     * requestMergeAndDelete. Merge loads never read or clear loadingFileName, so they can run
     * beside an ordinary load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenrorio.tiengmuadengu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String keyFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FILENAME");

                if (keyFileName != null && keyFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenrorio.tiengmuadengu.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Broadcasts LOADED only when the merge actually took place.
                        if (AudioCacheService.this.mergeAndDelete(keyFileName)) {
                            AudioCacheService.this.updateLastRequestTime();
                            AudioCacheService.this.broadcastLoaded(keyFileName);
                        }
                    }
                    else if (keyFileName.equals(currentCacheFileName)) {
                        // mergeFirst true keeps any items gathered in the placeholder while the
                        // file was loading.
                        switchCacheMap(keyFileName, true);

                        if (keyFileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // Marking the cache as changed makes the next saveIfChanged write the
                        // merged result.
                        AudioCacheService.this.updateLastRequestTime();
                        AudioCacheService.this.broadcastLoaded(keyFileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.fenrorio.tiengmuadengu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String keyFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FILENAME");
                // Only the load in flight is reported and cleared; outcomes of a replaced load are
                // ignored.
                if (keyFileName != null && keyFileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(keyFileName);
                    loadingFileName = "";
                }
            }
            else if ("com.fenrorio.tiengmuadengu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String keyFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenrorio.tiengmuadengu.extra.MERGE_AND_DELETE", false);
                // A merge load that found no file is flagged, so it is not requested again.
                if (mergeAndDelete) {
                    // remember not to attempt to merge and delete again
                    markNotFound(AudioCacheService.this, keyFileName);
                }
                else if (keyFileName != null && keyFileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.fenrorio.tiengmuadengu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String keyFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenrorio.tiengmuadengu.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; an error of the ordinary load in
                // flight sends the generic error broadcast.
                if (!mergeAndDelete && keyFileName != null && keyFileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Non-null while registered with the local broadcast manager.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Saves under the current name only when something changed after the last successful save.
     * startSaver ignores an empty current name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheFileName, cacheMap);
        }
    }

    /**
     * Handles broadcasts from FileDownloader. Each download carries the cache name that was active
     * when it started. isCurrentCache is true when that name is still selected. Events for another
     * cache still update the active map when the map holds the URI. The end states DOWNLOADED,
     * CANCELLED and ERROR each give back the download's notification count at most once, using
     * pendingDownloads to tell.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentCache = false;

            // match the filename of the cache map to the cache for the file that downloaded
            String downloadFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.AUDIO_CACHE_FILENAME");
            // equals against the current name also covers a missing extra, which leaves
            // isCurrentCache false.
            if (downloadFileName != null && downloadFileName.equals(currentCacheFileName)) {
                isCurrentCache = true;
            }

            if ("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI");

                // filter by actual cache name or name of cache that was active when the file started downloading
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    String downloadFile = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.TO_PATH");
                    // setStatus reaches cacheItemListener, which sends STATUS_CHANGE and marks the
                    // cache as changed.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Recording the URI lets a later end state give back its count even after the
                    // cache has been switched.
                    addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, downloadFile);
                }
            }
            else if ("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String downloadFile = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.TO_PATH");

                        // Retained is set before the status, so listeners notified of DOWNLOADED
                        // see a retained item.
                        cacheMap.setRetained(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.fenrorio.tiengmuadengu.extra.AUTOPLAY", false);
                        // The PendingIntent is sent as given; if its owner cancelled it, the
                        // CanceledException is ignored and nothing plays.
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.fenrorio.tiengmuadengu.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException err) {
                                    // ignore
                                }
                            }
                        }

                        // For the current cache the count is always given back. For another cache
                        // it is given back only while the URI is still pending. Example: a
                        // download started under "a" finishes while "b" is selected and b's map
                        // holds the URI. If the pending set still has it, the count drops by one;
                        // otherwise the count is left alone.
                        boolean returnNotification = isCurrentCache;
                        // only return the notification one time
                        if (!returnNotification) {
                            if (isPendingDownload(fromUri)) {
                                returnNotification = true;
                            }
                        }

                        // Removing the key before the updater reports makes the updater receiver
                        // skip its own autoplay, broadcast and decrement for this download.
                        removePendingDownload(fromUri);

                        AudioCacheService.this.broadcastDownloaded(fromUri, downloadFile);

                        if (returnNotification) {
                            decrementActiveDownloads();
                        }
                    }

                    // For a download that belongs to another cache, AudioCacheUpdater is asked to
                    // record it in that cache's file. This happens whether or not the active map
                    // also held the URI.
                    if (!isCurrentCache) {
                        String downloadFile = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.TO_PATH");
                        requestSetDownloaded(downloadFileName, fromUri, downloadFile, intent);
                    }
                }
            }
            else if ("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI");

                // filter by actual cache name or name of cache that was active when the file started downloading
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    // Both byte counts default to 0 when the extra is missing.
                    long progressBytes = intent.getLongExtra("com.fenrorio.tiengmuadengu.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.fenrorio.tiengmuadengu.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.TO_PATH");

                    // The notification shows only the last path segment; a missing path shows an
                    // empty line.
                    String fileName = "";
                    if (filePath != null) {
                        fileName = extractFileName(filePath);
                    }

                    // Reusing the builder updates the one notification under the id passed to
                    // startForeground, instead of posting a new one.
                    NotificationCompat.Builder notificationBuilder = getDownloadNotificationBuilder();

                    Notification notification =
                        notificationBuilder
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            }
            else if ("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {

                    // Only the active map is updated; a map of another cache keeps its earlier
                    // status.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    AudioCacheService.this.broadcastCancelled(fromUri);
                    // Gives back the count only for the current cache or a URI still pending, so
                    // each download gives its count back once.
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
                // A download started under another cache that the current map does not hold.
                else if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
            else if ("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    // With a message, ERROR carries that message and the URI; without one, the
                    // generic ERROR with an empty FILE is sent.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fenrorio.tiengmuadengu.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.fenrorio.tiengmuadengu.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
                else if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Non-null while registered with the local broadcast manager.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The status travels as its enum constant name in the STATUS extra.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.STATUS", status.name());
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String downloadFile) {
        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.TO_PATH", downloadFile);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Sends DOWNLOADED. It is used by both the downloader receiver and the updater receiver, and
     * each path guards against sending it twice for one download.
     */
    final void broadcastDownloaded(String fromUri, String downloadFile) {
        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.TO_PATH", downloadFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * TO_PATH carries the path of the removed file rather than a download target.
     */
    final void broadcastDeleted(String fromUri, String deletedFile) {

        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.TO_PATH", deletedFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the URI cached with its file present, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String existingFile) {
        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.TO_PATH", existingFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for a save that reported SAVED while it was the save in flight.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after an ordinary load is applied or a merge-and-delete has completed.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; FILENAME names the cache file, except for
     * download cancels where it carries the URI.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage, but it carries no ERROR_MESSAGE and an empty FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenrorio.tiengmuadengu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenrorio.tiengmuadengu.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void updateLastSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Strictly greater: both timestamps start at 0, so a fresh service reports no changes until
     * the first status change or load. Example: request 5000 and save 4000 give true; equal
     * milliseconds give false.
     */
    private boolean hasUnsavedChanges() {
        return (lastRequestTime > lastSaveTime);
    }

    private void updateLastRequestTime() {
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * The channel id matches the channel created in onCreate. Being ongoing and alerting only once
     * keeps progress updates from alerting the user again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * ArraySet collapses duplicates, so a URI counts as one entry however many DOWNLOADING
     * broadcasts arrive for it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The set is dropped to null once empty; isPendingDownload treats null as empty.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * False for a null URI or while nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Clamps at zero, so extra give-backs cannot push the count negative. Example: two started
     * downloads give a count of 2. The first end leaves 1 and the service stays in the foreground;
     * the second reaches 0, runs the save check and removes the notification.
     */
    private void decrementActiveDownloads() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;

            // decide if the cache files should be saved again
            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Prefers the last '/', and falls back to the last backslash only when there is no '/'.
     * Examples: "/data/x/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", "c.mp3" stays as it
     * is, and null gives "".
     */
    private static String extractFileName(String filePath) {
        String fileName = filePath;

        if (fileName == null) {
            fileName = "";
        }
        else {
            int offset = fileName.lastIndexOf('/');
            if (offset < 0) {
                offset = fileName.lastIndexOf('\\');
            }
            if (offset >= 0) {
                fileName = fileName.substring(offset + 1);
            }
        }
        return fileName;
    }

    /**
     * Does nothing unless all three names are non-empty. It copies every extra of the downloader's
     * intent, such as autoplay and its PendingIntent, and then sets the cache name, KEY as the URI
     * and PATH as the downloaded file. AudioCacheUpdaterReceiver handles broadcasts under the
     * AudioCacheUpdater action names.
     */
    private void requestSetDownloaded(String cacheFileName, String downloadName, String downloadFile, Intent fromIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() &&
            downloadName != null && !downloadName.isEmpty() &&
            downloadFile != null && !downloadFile.isEmpty()) {
            Intent setDownloadIntent = new Intent("com.fenrorio.tiengmuadengu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (fromIntent != null) {
                setDownloadIntent.putExtras(fromIntent.getExtras());
            }
            setDownloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            setDownloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.KEY", downloadName);
            setDownloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.PATH", downloadFile);
            ContextCompat.startForegroundService(this, setDownloadIntent);
        }
    }

    /**
     * Writes the flag "notfound_" plus the key into the private preferences file named
     * "AudioCacheService", the same key requestMergeAndDelete reads. apply writes asynchronously.
     * A null or empty key is ignored.
     */
    static private void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheUpdater for downloads recorded in another cache's file. Each
     * outcome acts only while its key is still pending, so it shares the single give-back of the
     * notification count with the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenrorio.tiengmuadengu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromKey = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.KEY");
                if (fromKey != null && fromKey.length() > 0) {

                    String filePath = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.fenrorio.tiengmuadengu.extra.AUTOPLAY", false);
                    // If the downloader receiver already handled this download through the active
                    // map, it removed the key and played the file, so there is no second playback
                    // here.
                    if (autoplay && isPendingDownload(fromKey)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.fenrorio.tiengmuadengu.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException err) {
                                // ignore
                            }
                        }
                    }

                    boolean returnNotification = false;

                    // Autoplay, the broadcast and the count are handled only if the key is still
                    // pending. When the downloader receiver has already handled this download and
                    // removed the entry, the same download is not handled twice.
                    if (isPendingDownload(fromKey)) {
                        returnNotification = true;
                        removePendingDownload(fromKey);
                    }

                    // only return the notification one time
                    if (returnNotification) {
                        broadcastDownloaded(fromKey, filePath);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.fenrorio.tiengmuadengu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.KEY");
                // A cancelled update gives back the count once and leaves the map untouched.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
            else if ("com.fenrorio.tiengmuadengu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.KEY");
                // A failed update gives back the count once and sends no error broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Non-null while registered with the local broadcast manager.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Starts AudioCacheLoader with a plain startService for a name not already loading. A
     * different name replaces loadingFileName, after which cancel and error outcomes of the
     * earlier load are ignored; LOADED is matched against currentCacheFileName instead.
     */
    final void startLoading(String keyFileName) {
        // only load one at a time
        if (keyFileName != null && keyFileName.length() > 0 && !keyFileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.FILENAME", keyFileName);
            loadingFileName = keyFileName;
            startService(loadIntent);
            if (keyFileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands the client a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager must be set first, because every receiver registration below goes
        // through it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                );

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create a cache even before one is selected
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap =
                new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(),
                    mapDeleteListener
                );
        }
        // The field initializer passes only the delete listener, so status changes are wired up
        // here.
        cacheMap.statusListener = cacheItemListener;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same object does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenrorio.tiengmuadengu.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenrorio.tiengmuadengu.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenrorio.tiengmuadengu.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fenrorio.tiengmuadengu.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating the service after it kills it.
        int return_value = START_NOT_STICKY;
        final String action = intent.getAction();

        // START only brings the service up, which also runs onCreate the first time.
        if (action.equals("com.fenrorio.tiengmuadengu.AudioCache.action.START")) {
        }
        else if (action.equals("com.fenrorio.tiengmuadengu.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenrorio.tiengmuadengu.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenrorio.tiengmuadengu.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenrorio.tiengmuadengu.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.fenrorio.tiengmuadengu.AudioCache.action.SAVE_CACHE")) {
            String keyFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FILENAME");
            // With no name given, the current cache name is used. ONLY_IF_CHANGED skips the save
            // when nothing changed after the last successful save.
            if ((keyFileName == null || keyFileName.length() == 0) && currentCacheFileName != null && currentCacheFileName.length() > 0) {
                keyFileName = currentCacheFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenrorio.tiengmuadengu.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(keyFileName);
            }
        }
        else if (action.equals("com.fenrorio.tiengmuadengu.AudioCache.action.LOAD_CACHE")) {
            String keyFileName = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FILENAME");
            // With no name given, the current cache is reloaded; startLoading ignores a name that
            // is empty or already loading.
            if ((keyFileName == null || keyFileName.length() == 0) && currentCacheFileName != null && currentCacheFileName.length() > 0) {
                keyFileName = currentCacheFileName;
            }
            startLoading(keyFileName);
        }
        else if (action.equals("com.fenrorio.tiengmuadengu.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.fenrorio.tiengmuadengu.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI");

            deleteCacheFile(fromUri);
        }

        return return_value;
    }

    /**
     * Receivers are unregistered first, so outcomes of work started here no longer reach this
     * instance. The final saveIfChanged needs the map, so it runs before the map is cleared. The
     * listeners are then detached, because the map can stay in the static registry after this
     * service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // decide if the cache files should be saved again
        saveIfChanged();

        // cleanup
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * download was started. Returns false when there is no map, the URI is empty, or the device is
     * offline. The foreground notification is started before these checks, and is given back when no
     * download was started.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {

        // Returns before the notification is raised, so repeating a pending URI adds nothing to
        // the count.
        if (isPendingDownload(fromUri)) {
            // already pending
            return true;
        }

        NotificationCompat.Builder notificationBuilder = getDownloadNotificationBuilder();

        Notification notification =
            notificationBuilder
                .setContentText("")
                .build();

        // The count is raised before the checks. Every later path except a started download gives
        // it back through decrementActiveDownloads.
        startForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // Without overwrite, a cached entry whose file still exists is reported as ready
            // instead of being fetched again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getPath(fromUri);
                File downloadedFile = new File(filePath);
                if (downloadedFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    decrementActiveDownloads();
                    return true;
                }
            }

            // When offline, control falls through to the give-back and false is returned.
            if (NetworkUtils.isOnline()) {

                // QUEUED lets cancelDownload cancel the download before the downloader reports
                // DOWNLOADING.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                String cacheDirectory = cacheMap.getDirectory();
                // The result of mkdirs is not checked; a directory that already exists is fine.
                new File(cacheDirectory).mkdirs();

                // The created path is stored in the map and read back, so the intent carries the
                // path the map holds.
                String createPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, createPath);

                Intent downloadIntent =
                    new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI", fromUri);
                String getPath = cacheMap.getPath(fromUri);
                downloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.TO_PATH", getPath);
                downloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.AUTOPLAY", autoplay);
                // Tagging the download with the current cache lets the receivers match outcomes
                // after a later selectCache.
                downloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.AUDIO_CACHE_FILENAME", currentCacheFileName);

                long timeStamp = System.currentTimeMillis();
                downloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.TIMESTAMP", timeStamp);

                if (autoplayIntent != null)
                {
                    downloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives false here; the overwrite argument only decides
                // whether the cache check above is skipped.
                downloadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.fenrorio.tiengmuadengu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadIntent);

                // The count stays raised until DOWNLOADED, CANCELLED or ERROR for this URI gives
                // it back.
                addPendingDownload(fromUri);

                return true;
            }
        }
        decrementActiveDownloads();
        return false;
    }

    public final String getCacheDirectory() {
        // Returns "" while there is no active map.
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    /**
     * Asks the loader to read another cache file so its contents can be merged into the active map
     * and the file deleted. It skips names flagged as not found and the current name. fromFile
     * must not be null. loadingFileName is not set, so this can run beside an ordinary load.
     */
    public final void requestMergeAndDelete(String fromFile) {
        boolean donotmerge = false;
        if (fromFile.length() > 0) {
            // skip files already marked as not found
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                donotmerge = preferences.getBoolean("notfound_" + fromFile, false);
            }
            if (!donotmerge && !fromFile.equals(currentCacheFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.FILENAME", fromFile);
                loadIntent.putExtra("com.fenrorio.tiengmuadengu.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Selecting the current name does nothing. The first selection merges the default map into the
     * chosen cache. Later selections register and save the old map under its own name, then switch
     * without merging. keyFileName must not be null. With no active map, for example after
     * onDestroy, it switches directly.
     */
    public final void selectCache(String keyFileName) {

        if (keyFileName.length() > 0) {

            if (cacheMap != null) {
                // only switch the cache when the filename changes
                if (keyFileName.equals(currentCacheFileName)) {
                    return;
                }

                if (currentCacheFileName == null || currentCacheFileName.length() <= 0) {
                    switchCacheMap(keyFileName, true);
                    return;
                }

                // save the current cache map before setting the new one
                registerCacheMap(currentCacheFileName, cacheMap);

                startSaver(currentCacheFileName, cacheMap);
            }

            switchCacheMap(keyFileName, false);
        }
    }

    public final boolean download(String fromFileOrURI) {
        // Plain download: the cache check applies and there is no autoplay.
        return startDownload(fromFileOrURI, false, false, null);
    }

    /**
     * Returns true when online and the URI is cached, even if the path is empty or the delete task
     * is still running. The real result arrives as a DELETED or ERROR broadcast from the task's
     * callback. A file already missing only resets the item, with no broadcast.
     */
    public final boolean deleteCacheFile(final String fromFileOrURI) {
        boolean results = false;
        if (cacheMap != null) {
            if (fromFileOrURI != null && fromFileOrURI.length() > 0) {
                if (NetworkUtils.isOnline()) {
                    if (cacheMap.isCached(fromFileOrURI)) {
                        final String path = cacheMap.getPath(fromFileOrURI);
                        if (path != null && path.length() > 0) {

                            File currentCacheFile = new File(path);

                            if (currentCacheFile.exists())
                            {
                                //noinspection deprecation
                                new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (result) {
                                                // After a successful delete the item is no longer
                                                // retained and returns to READY.
                                                cacheMap.setRetained(fromFileOrURI, false);
                                                cacheMap.setStatus(fromFileOrURI, CacheItem.Status.READY);
                                                AudioCacheService.this.broadcastDeleted(fromFileOrURI, path);
                                            }
                                            else {
                                                AudioCacheService.this.broadcastErrorMessage(
                                                    fromFileOrURI,
                                                    getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }
                                ).execute(path);
                            }
                            else {
                                // the file was already deleted, update the item status anyway
                                cacheMap.setRetained(fromFileOrURI, false);
                                cacheMap.setStatus(fromFileOrURI, CacheItem.Status.READY);
                            }
                        }

                        results = true;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The notification count is given back
     * later, when FileDownloader reports CANCELLED.
     */
    public final void cancelDownload(String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            CacheItem.Status status = cacheMap.getStatus(fromUri);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent =
                    new Intent(
                        "com.fenrorio.tiengmuadengu.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);

                cancelIntent.putExtra("com.fenrorio.tiengmuadengu.extra.FROM_URI", fromUri);
                long timeStamp = System.currentTimeMillis();
                cancelIntent.putExtra("com.fenrorio.tiengmuadengu.extra.TIMESTAMP", timeStamp);
                // Carries the current cache name, as the download intent does, so the downloader
                // receiver can match the cancel.
                cancelIntent.putExtra("com.fenrorio.tiengmuadengu.extra.AUDIO_CACHE_FILENAME", currentCacheFileName);

                startService(cancelIntent);
            }
        }
    }

    /**
     * These setters change the active map and so reach cacheItemListener; each does nothing while
     * there is no map.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemRetained(String fromUri, boolean retained) {
        if (cacheMap != null) {
            cacheMap.setRetained(fromUri, retained);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    public final CacheItem getCacheItem(String fromUri) {
        CacheItem cacheItem;
        if (cacheMap != null) {
            cacheItem = cacheMap.getItem(fromUri);
        }
        else {
            // With no map, an empty item is returned instead of null.
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    /**
     * True for any entry in the map, while isInCache asks isCached, the same test startDownload
     * uses to treat a URI as already present.
     */
    public final boolean hasCacheItem(String fromUri) {
        boolean contains = false;
        if (cacheMap != null) {
            contains = cacheMap.contains(fromUri);
        }
        return contains;
    }

    public final boolean isInCache(String fromUri) {
        boolean contains = false;
        if (cacheMap != null) {
            contains = cacheMap.isCached(fromUri);
        }
        return contains;
    }

    public final String getCachePath(String fromUri) {
        // Returns "" while there is no active map.
        String cachePath = "";
        if (cacheMap != null) {
            cachePath = cacheMap.getPath(fromUri);
        }
        return cachePath;
    }

    public final String getCacheFileName(String fromUri) {
        // Returns "" while there is no active map.
        String cacheFileName = "";
        if (cacheMap != null) {
            cacheFileName = cacheMap.getFileName(fromUri);
        }
        return cacheFileName;
    }
}
