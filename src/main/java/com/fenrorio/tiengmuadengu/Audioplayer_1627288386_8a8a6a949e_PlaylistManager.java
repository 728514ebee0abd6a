/*
 * Runs playlist work on the IntentService worker thread: a load reads a playlist file, an expand
 * appends tracks from four string-array resources to the current playlist, and a save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in the status field and in
 * private SharedPreferences, so the static helpers such as isLoading can check progress from any
 * context without a service instance. Results go out as local broadcasts carrying the file name,
 * the playlist id or the status name. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read. A cancel request is handled in onStartCommand
 * on the main thread by setting flags that the worker checks between steps.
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

public class Audioplayer_1627288386_8a8a6a949e_PlaylistManager extends IntentService
{
    /**
     * Base of the preferences file name and of every action, broadcast and extra key below, so
     * senders and receivers must build names from these constants.
     */
    static final String PACKAGE_NAME = "com.example.tiengmuadengu";
    /**
     * Written on the main thread by a cancel request and read on the worker thread, hence
     * volatile; this class never resets it to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new loader is made for each load or save, and onStartCommand and onDestroy reach it here
     * to cancel it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The last status set; setStatus mirrors it into preferences, and it becomes the STATUS extra
     * of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PLAYLIST_MANAGER = "Audioplayer_1627288386_8a8a6a949e.PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + PLAYLIST_MANAGER + ".action.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + "." + PLAYLIST_MANAGER + ".broadcast.";
    /**
     * The default max age for a load intent without a max-age extra: 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared across service instances and with callers through the static accessors; set after a
     * successful load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1627288386_8a8a6a949e_PlaylistManager()
    {
        super("Audioplayer_1627288386_8a8a6a949e_PlaylistManager");
    }

    /**
     * The common start of the action and broadcast names, without their trailing "action." or
     * "broadcast." part.
     */
    public static String getActionPrefix()
    {
        return PACKAGE_NAME + "." + PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1627288386_8a8a6a949e_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static Intent createLoadIntent(Context context, String fileName)
    {
        // An explicit intent addressed to this service, so starting it runs the load through
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1627288386_8a8a6a949e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or the read was cancelled or
     * failed. The reason is left in status, except that a cancel leaves it for the caller to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        // A fresh loader is made for each call so that a cancel can reach the read in progress.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // Taken before the read, so the file age is measured from when the load started,
                // not from when reading ended.
                long now = System.currentTimeMillis();
                fileLoader.readFile(this, fileName);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    // A negative age means the modification time is in the future, and it counts
                    // as stale. Example: with a max age of 86,400,000 and a file changed
                    // 90,000,000 ms ago, the status is STALE; a max age of 0 accepts any age.
                    long fileAge = now - fileLoader.lastModified;
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // A load cancelled meanwhile is discarded by the caller.
                        if (!cancelled) {
                            // AudioService gets the playlist before onHandleIntent tells the UI by
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts an
     * error when the playlist or name is null or empty, or when the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isFileSaved = false;
        if ((playlist != null) &&(filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.writeFile(this, filename);
                    isFileSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after writeFile returns without throwing.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Rejected input and a failed write share this single error path.
        if (!isFileSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, this.status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PACKAGE_NAME + "." + PLAYLIST_MANAGER, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right afterwards sees the new
                // value; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must be called first; the file name and the
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the stored status; UNKNOWN when nothing has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PACKAGE_NAME + "." + PLAYLIST_MANAGER, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True while the stored status shows a load or an expand.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true during EXPANDING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast sent by this service goes through this instance, so it must be set
        // before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any ongoing file operation unless saving.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still reading or writing gets its cancel mode set.
            if ((fileLoader != null) && ((fileLoader.isReading() || fileLoader.isWriting()))) {
                fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        // Cancel any ongoing expanding.
        if ((expander != null) && ((expander.isExpanding() || expander.isPending()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Load, expand or save the playlist.
     *
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService passes intents one at a time to its worker thread, so load, expand and
        // save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoading reports true for the whole
                // request, even when the file name turns out to be empty.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age is one day; createLoadIntent passes 0 to accept
                // any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped, and the UI gets an error broadcast with
                    // CANCELLED_LOADING.
                    if (cancelled || ((fileLoader != null) && (fileLoader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Notify UI of successful playlist loading.
                        if (playlist != null) {
                            Intent feedbackIntent = new Intent();
                            feedbackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            feedbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            feedbackIntent.putExtra(EXTRA_FILENAME, fileName);
                            feedbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(feedbackIntent);
                        }
                    } else {
                        // Notify UI of unsuccessful playlist loading.
                        Intent feedbackIntent = new Intent();
                        feedbackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        feedbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason that loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        feedbackIntent.putExtra(EXTRA_STATUS, this.status.name());
                        feedbackIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(feedbackIntent);
                    }
                } else {
                    // Reached when the file name is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Use the last loaded playlist and expand it with files and their data as indicated in the resource files specified.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    // Kept for the error broadcasts below.
                    String playlistId = existingPlaylist.id;
                    // All four resource ids are expected in the intent; 0, the default, is not a
                    // valid resource id, and ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // getStringExtra gives null when the extra is missing, and null passes this
                    // test; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean isSaveNow = (!"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expanding starts ends the request here, with no
                    // expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
                            // The expander starts from the existing id and title and takes over
                            // its info, metadata, extras and options.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.info = existingPlaylist.info;
                                expander.metadata = existingPlaylist.metadata;
                                expander.extras = existingPlaylist.extras;
                                expander.options = existingPlaylist.options;
                                // A null result from build() leads to ERROR_EXPANDING below.
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // As in the load path, AudioService gets the playlist before the UI
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast the expanded playlist to replace the existing playlist.
                            Intent feedbackIntent = new Intent();
                            feedbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            feedbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            feedbackIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(feedbackIntent);
                        }
                        // The save runs within this same worker call, after EXPANDED is broadcast,
                        // and moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        if (isSaveNow) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save the last-loaded playlist to the file specified.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if nothing has been loaded it is null, and
                // the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Is not handled here, but in onStartCommand().
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the work already running on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Handle cancelling right away instead of queueing it for onHandleIntent().
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then also cancels the loader and expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService, which queues it; onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
