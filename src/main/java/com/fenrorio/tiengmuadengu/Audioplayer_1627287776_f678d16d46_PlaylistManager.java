/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to the app through local broadcasts. Each phase is recorded as a
 * PlaylistStatus twice: in a volatile field that the broadcasts and onDestroy read, and in private
 * shared preferences that the static isLoading, isExpanding and isSaving queries read from any
 * context. A successful load or expand stores its result in the static currentPlaylist, and later
 * expand and save requests work from that playlist. Cancel requests are acted on in
 * onStartCommand, on the main thread, so they reach a loader or expander that is still running
 * instead of waiting in the intent queue.
 */
package com.fenrorio.tiengmuadengu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audioplayer_1627287776_f678d16d46_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. The loaded and expanded broadcast methods
     * and setCurrentPlaylist write it; the expand and save branches read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Prefix for action and broadcast names, so they do not clash with other apps' intents.
     */
    private static final String
            PACKAGE_PREFIX = "com.example.tiengmuadengu" + ".Audioplayer_1627287776_f678d16d46" + ".PlaylistManager.";

    /**
     * Extra keys use this shorter prefix, without the segment that PACKAGE_PREFIX adds.
     */
    private static final String
            EXTRA_PREFIX = "com.example.tiengmuadengu" + ".PlaylistManager.extra.";

    /**
     * readStatus opens the same file, so the static queries see what setStatus wrote.
     */
    private static final String
            SHARED_PREFS_NAME = "com.example.tiengmuadengu" + ".Audioplayer_1627287776_f678d16d46" + ".PlaylistManager";

    /**
     * Public so other components can build a cancel intent; onStartCommand acts on it before it is
     * queued.
     */
    public static final String
            ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Handled in onHandleIntent.
     */
    private static final String
            ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND",
            ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD",
            ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    /**
     * These keys are used both on incoming requests and on outgoing broadcasts.
     */
    private static final String
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * This constant is used for persisting status of the playlist.
     */
    private static final String
            SHARED_PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Used to send messages between services/activities.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast methods read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is never reset
     * here, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for every load and every save, so onDestroy can check the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private static final String
            BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1627287776_f678d16d46_PlaylistManager() {
        super("Audioplayer_1627287776_f678d16d46_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. Starting the service with it queues a load of
     * the named file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1627287776_f678d16d46_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        /**
         * A maximum age of zero means the age of the playlist is not checked.
         */
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // The 0 put above replaces onHandleIntent's one-day default, so the age check is skipped.
        return loadIntent;
    }

    /**
     * Starts the load of a playlist.
     *
     * @param filename the name of the file to read the playlist from.
     * @param maxAgeMillisecs the maximum age of the playlist in milliseconds.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null unless the header was read and the playlist is fresh enough. In every case
        // the status it sets tells the caller why.
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long nowTimestamp = System.currentTimeMillis();

                // The header is read first so its timestamp can be checked before the full
                // playlist is parsed.
                playlistLoader.readHeader(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    /**
                     * The playlist file header was successfully read.
                     */
                    final long playlistAge = nowTimestamp - playlistLoader.timestamp;
                    // For example, with maxAgeMillisecs = 86400000 and a playlist written one hour
                    // earlier, the age is 3600000 and the playlist is read. A timestamp 1000 ms in
                    // the future gives an age of -1000 and the status STALE.
                    if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                        /**
                         * The playlist is not too old, or we don't care.
                         */
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // A load cancelled meanwhile is discarded by the caller.
                        if (!cancelled) {
                            // Notified before this service sends its own loaded broadcast.
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                    else {
                        /**
                         * Playlist is too old and we care about the maximum age.
                         */
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    // A header read that was cancelled but did not fail sets no status here, so
                    // the status stays LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so broadcasts can only be sent after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to handle.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so isLoading() reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra falls back to 86400000 ms, which is 24 × 60 × 60 ×
            // 1000, one day.
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // A null filename adds no filename extra; an empty one adds an empty extra.
                broadcastError(filename, null);
            }
            else {
                // A stale, missing or unreadable file yields null. The status set inside
                // loadPlaylist is then what broadcastPlaylistLoadFailed sends.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                /**
                 * If the service has been cancelled, or the loader or the
                 * expander reports a cancelled operation, only an error
                 * broadcast is sent.
                 */
                if (cancelled ||
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    // This replaces any status loadPlaylist set, including FRESH.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    /**
                     * Were we successful in loading the playlist?
                     */
                    if (playlist != null) {
                        /**
                         * The playlist has been loaded. Now we must update the
                         * model of this service and notify any activity
                         * listening to this broadcast.
                         */
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        /**
                         * The playlist loading has failed. Notify any activity
                         * listening to this broadcast.
                         */
                        broadcastPlaylistLoadFailed(filename);
                    }
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion builds a new playlist from the current one's metadata and four
            // string-array resources.
            setStatus(PlaylistStatus.EXPANDING);

            // Reads the static once, so the whole branch works on one playlist even if
            // setCurrentPlaylist runs meanwhile.
            final Playlist originalPlaylist = currentPlaylist;
            Playlist playlist = null;

            if (originalPlaylist != null) {
                final String id = originalPlaylist.id;

                /**
                 * Resource ids of the arrays describing the tracks.
                 */
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // The same filename is used for the save that may follow.
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // False for an empty filename or a missing flag. A null filename passes this test,
                // but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                /**
                 * The cancelled flag is set in onStartCommand() when a
                 * cancel request arrives; in that case nothing is expanded.
                 */
                if (cancelled) {
                    // Returns before anything is built. The status and error broadcast are the
                    // only result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null) {
                    // All four ids must be non-zero; otherwise playlist stays null and the branch
                    // ends with ERROR_EXPANDING.
                    final Resources resources = getResources();
                    // 0, the default of a missing id, names no resource.
                    if (resources != null && filesResId != 0 && titlesResId != 0 &&
                            descriptionsResId != 0 && trackTypesResId != 0) {
                        // The new playlist keeps the original's id and title.
                        playlistExpander =
                                new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (playlistExpander != null) {
                            // The four arrays are passed to addTracks in the same order as their
                            // resource ids.
                            String[] filenamesArray =
                                    resources.getStringArray(filesResId);
                            String[] titlesArray =
                                    resources.getStringArray(titlesResId);
                            String[] descriptionsArray =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray =
                                    resources.getStringArray(trackTypesResId);

                            // Copies the remaining metadata so the expanded playlist shows the
                            // same creator, info, annotation and image as the original.
                            playlistExpander.creator = originalPlaylist.creator;
                            playlistExpander.info = originalPlaylist.info;
                            playlistExpander.annotation = originalPlaylist.annotation;
                            playlistExpander.image = originalPlaylist.image;

                            playlist =
                                    playlistExpander.addTracks(
                                            filenamesArray, titlesArray,
                                            descriptionsArray, trackTypesArray)
                                            .build();
                        }
                    }
                }

                /**
                 * Report the cancellation, the expanded playlist or an
                 * error through the status and a broadcast.
                 */
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // Cancellation is checked first, so a build interrupted by a cancel is
                    // reported as cancelled rather than as a failure.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which becomes current through the
                    // broadcast below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Sets currentPlaylist to the expanded playlist before receivers are told.
                        broadcastPlaylistExpanded(playlist);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the broadcast, so the status moves on to SAVING and then to
                        // SAVED or ERROR_SAVING. playlistLoader is replaced by the saving loader.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Reached when the resources were unavailable or a resource id was 0.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else {
                // Without a current playlist there is nothing to expand, so neither the filename
                // nor a playlist id is reported.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds; a null playlist or filename ends in
            // ERROR_SAVING.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            /**
             * Cancelling is handled in onStartCommand().
             */
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued for
     * onHandleIntent. That is how a cancel can reach a load or expand still running on the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                /**
                 * Mark the service as cancelled, cancel any running loader
                 * or expander and stop the service.
                 */
                cancelled = true;
                if (playlistLoader != null) {

                    // The loader is cancelled by setting its mode directly, while the expander is
                    // cancelled through a method.
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service once cancelling is done.
                stopSelf();
            }
        }

        // The cancel intent still goes to super and is queued, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that belongs to a save in progress is left alone, so destroying the service
        // does not interrupt a write.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isReading() || playlistLoader.isParsing())) {
            /**
             * If it isn't saving a playlist and the loader is still
             * busy, the request is marked as cancelled.
             */
            
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        // An expander that is still loading or expanding is cancelled before the service goes
        // away.
        if ((playlistExpander != null) &&
                (playlistExpander.isLoading() || playlistExpander.isExpanding())) {
            /**
             * If the expander is still busy, the request is marked as
             * cancelled.
             */

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The field feeds the broadcasts and onDestroy; the saved copy feeds the static status
     * queries.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_PLAYLIST_STATUS, status);
    }

    /**
     * Stored as the enum constant's name. commit() writes synchronously, so the value is persisted
     * before the next step runs.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(
                        Audioplayer_1627287776_f678d16d46_PlaylistManager.SHARED_PREFS_NAME,
                        Context.MODE_PRIVATE
                );

        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Used by the static queries, which cannot see the service's instance field.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if ((sharedPrefs != null) && sharedPrefs.contains(SHARED_PREF_PLAYLIST_STATUS)) {
            /**
             * If no status has been saved, UNKNOWN is assumed.
             */
            status =
                    PlaylistStatus.valueOf(
                            sharedPrefs.getString(SHARED_PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name())
                    );
        }

        return status;
    }

    /**
     * Sent after a successful load.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before the broadcast, so a receiver calling getCurrentPlaylist() gets this playlist.
        currentPlaylist = playlist;
        /**
         * Notice we send two identifiers: the file name and the playlist id.
         */
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlist != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        // Local broadcasts reach only receivers in this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers read the failure reason from the status extra, for example STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistLoadFailed(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The playlist must be non-null because its id is read. The expand branch checks it before
     * calling.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending so receivers see the expanded playlist as current.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is always present; the filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or if writing throws
     * IOException, it falls through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist data, final String filename) {
        if ((data != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces playlistLoader, so onDestroy sees the saving loader together with the
            // SAVING status.
            playlistLoader = new Playlist.PlaylistLoader(data);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                // Returns here so the error handling below runs only on failure.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sent only after the playlist has been written.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Reads the persisted status, so any context can ask while the service is working.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus expanding = readStatus(contextWrapper);
        return expanding == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too. For example, a stored EXPANDING makes isLoading,
     * isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus loading = readStatus(contextWrapper);
        return loading == PlaylistStatus.LOADING ||
            loading == PlaylistStatus.EXPANDING;
    }

    /**
     * Also counts EXPANDING as saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus saving = readStatus(contextWrapper);
        return saving == PlaylistStatus.SAVING ||
                saving == PlaylistStatus.EXPANDING;
    }

    /**
     * @return the playlist most recently loaded or expanded by this service,
     * or set through setCurrentPlaylist().
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The next expand or save request works from the playlist set here.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1627287776_f678d16d46_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Lets other components build names with the same prefix.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
}
