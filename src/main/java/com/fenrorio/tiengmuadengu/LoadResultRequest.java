/*
 * Turns an AudioItem into a playable Uri. Calling start() first asks localFile; if a file exists
 * it reports at once with downloaded false. Otherwise it registers cacheReceiver for four local
 * broadcast actions and only then asks the cache to download the item. The receiver picks out the
 * broadcasts for this item by comparing item.file with an extra. Every ending path goes through
 * finish, which unregisters the receiver before calling onResult, so an error always reaches the
 * callback before the closing onResult.
 */
package com.fenrorio.tiengmuadengu;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a local, playable file for a track: a bundled track's at once, a remote track's through the
 * audio cache, which downloads it when it is not cached yet. The request reports a failure with
 * onError and always ends with onResult.
 */
final class LoadResultRequest {
    /**
     * On every failure path onError is called first and finish follows, so onResult is always the
     * last call a request makes.
     */
    interface ResultCallback {
        void onResult(LoadResult result);

        void onError(String message, int errorCode);
    }

    /**
     * The codes are negative and distinct; the third covers both a null cache and a download()
     * call that returned false.
     */
    static final int ERROR_DOWNLOAD_FAILED = -1;
    static final int ERROR_DOWNLOAD_CANCELLED = -2;
    static final int ERROR_NOT_STARTED = -3;

    /**
     * Action and extra names are built from these strings, so they must equal the names the
     * broadcasting side uses or nothing is matched.
     */
    private static final String PREFIX = "com.fenrorio.tiengmuadengu.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private final Context context;
    private final AudioCacheApi cache;
    private final AudioItem item;
    private final ResultCallback callback;

    /**
     * Each broadcast kind names its track in a different extra (FROM_URI, FILENAME or FILE), so
     * each branch compares item.file with its own extra, and broadcasts for other tracks fall
     * through untouched.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                // equals on item.file is null-tolerant on the argument, so a broadcast missing the
                // extra is ignored rather than failing. Both success actions carry TO_PATH, and
                // downloaded is true only for DOWNLOADED.
                if (item.file.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
                    finish(Uri.fromFile(new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"))),
                        (BROADCAST + "DOWNLOADED").equals(action));
                }
            }
            else if ((BROADCAST + "CANCELLED").equals(action)) {
                if (item.file.equals(intent.getStringExtra(PREFIX + "extra.FILENAME"))) {
                    callback.onError(context.getString(R.string.download_cancelled, item.title), ERROR_DOWNLOAD_CANCELLED);
                    finish(null, false);
                }
            }
            else if (item.file.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                callback.onError(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"), ERROR_DOWNLOAD_FAILED);
                finish(null, false);
            }
        }
    };

    /**
     * The cache is null while the audio cache service is not bound.
     */
    LoadResultRequest(Context context, AudioCacheApi cache, AudioItem item, ResultCallback callback) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.callback = callback;
    }

    /**
     * The track's local file, if it has one now: a bundled track's raw resource, or a remote
     * track's file in the cache.
     */
    static Uri localFile(Context context, AudioCacheApi cache, AudioItem item) {
        if (AudioItem.TYPE_BUNDLED.equals(item.trackType)) {
            return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath("raw")
                .appendPath(item.file)
                .build();
        }
        // A null cache means the service is unbound, and then a remote track has no local file.
        if (cache != null && cache.isInCache(item.file)) {
            return Uri.fromFile(new File(cache.getCachePath(item.file)));
        }
        return null;
    }

    void start() {
        Uri file = localFile(context, cache, item);
        if (file != null) {
            callback.onResult(new LoadResult(file, false));
        }
        else {
            // The receiver is registered before download is called, so a broadcast the download
            // triggers cannot arrive before anyone listens.
            IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
            filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
            filter.addAction(BROADCAST + "CANCELLED");
            filter.addAction(BROADCAST + "ERROR");
            // A broadcast that carries the default category matches only if the filter lists that
            // category too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
            // Short-circuits on a null cache, so download is never called while the service is
            // unbound.
            if (cache == null || !cache.download(item.file)) {
                callback.onError(context.getString(R.string.unable_to_start_download, item.title), ERROR_NOT_STARTED);
                finish(null, false);
            }
        }
    }

    /**
     * Unregistering first means no later broadcast for the same track can reach a request that has
     * already reported its result.
     */
    private void finish(Uri file, boolean downloaded) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        callback.onResult(new LoadResult(file, downloaded));
    }
}
