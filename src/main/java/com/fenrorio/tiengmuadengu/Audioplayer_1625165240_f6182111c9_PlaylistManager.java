/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one intent at a
 * time and reporting each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from any context. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE then read, so EXPAND needs an earlier successful
 * LOAD or a setCurrentPlaylist call. A CANCEL arrives through onStartCommand on the main thread
 * and reaches the worker through the cancelled flag and the loader's and expander's cancel state.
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

public class Audioplayer_1625165240_f6182111c9_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.fenrorio.tiengmuadengu.Audioplayer_1625165240_f6182111c9";
	private static final String EXTRA_PREFIX = "com.fenrorio.tiengmuadengu.PlaylistManager.extra.";

	private static final String SHARED_PREFS_NAME = PACKAGE + ".PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance of the service: broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a CANCEL sets this, it stays true for the rest of this instance's life, so later
	 * intents handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() { return PACKAGE + ".PlaylistManager."; }

	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit intent, so only this service receives it.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1625165240_f6182111c9_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 accepts a saved playlist of any age:
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Mirrors the persisted status; broadcastError and broadcastNotLoaded copy its name into the
	 * broadcast, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Creates an IntentService. */
	public Audioplayer_1625165240_f6182111c9_PlaylistManager() {
		super("Audioplayer_1625165240_f6182111c9_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// Stops a running load at once, but while the status is SAVING the loader is left alone so
		// the save can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL_NOW;
		if (expander != null && (expander.isExpanding() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent command, int flags, int startId) {
		// CANCEL is checked here, before the intent is queued, because onHandleIntent handles
		// intents one at a time and would only reach it after the current work ends.
		if (command != null && (getActionPrefix() + "action.CANCEL").equals(command.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL_NOW;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(command, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// When the extra is absent the limit is one day (1000 × 60 × 60 × 24 = 86,400,000 ms);
			// createLoadIntent always sets 0 instead.
			final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist result = loadPlaylist(filename, maxAge);
			// A cancel through the flag, the loader or the expander overrides whatever
			// loadPlaylist returned and ends as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result follows STALE, NOT_FOUND or ERROR_LOADING; the NOT_LOADED broadcast
			// carries that status.
			if (result != null)
				broadcastLoaded(filename, result);
			else
				broadcastNotLoaded(filename);
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// This local copy shadows the static field, so the whole expand works from one
			// snapshot.
			final Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so the error broadcasts after expanding can still name the playlist.
			final String playlistId = currentPlaylist.id;
			// Each id is 0 when its extra is absent. getStringArray needs a real resource, so
			// without all four the expand ends in ERROR_EXPANDING.
			int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// An empty filename turns saving off; a null filename passes this test, and
			// savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

			final Playlist expanded;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				expanded = null;
				return;
			} else {
				final Resources r = getResources();
				if (r != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
					// The expander takes the shuffle mode, repeat mode, index and position of the
					// current playlist, so the expanded playlist carries the same playback state.
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						expander.shuffleMode = currentPlaylist.shuffleMode;
						expander.currentIndex = currentPlaylist.currentIndex;
						expander.repeatMode = currentPlaylist.repeatMode;
						expander.currentPosition = currentPlaylist.currentPosition;
						expanded = expander.expand(
								r.getStringArray(filesResId),
		        				r.getStringArray(titlesResId),
		        				r.getStringArray(descriptionsResId),
		                        r.getStringArray(trackTypesResId))
							.toPlaylist();
					} else
						expanded = null;
				} else
					expanded = null;
			}
			// A cancel made during the expand takes precedence over any result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist. broadcastExpanded then makes it current.
				AudioService.onPlaylistExpanded(expanded);
				broadcastExpanded(expanded);
				// The save runs after the broadcast, so listeners get PLAYLIST_EXPANDED before
				// PLAYLIST_SAVED or the save error.
				if (saveAfterExpand)
					savePlaylist(expanded, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// SAVE writes whatever is current; a null playlist ends in ERROR_SAVING inside
			// savePlaylist.
			Playlist currentPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Do nothing.
			// Cancelling is handled in onStartCommand.
			return;
		}
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Only a missing key yields UNKNOWN; a stored string that names no constant makes valueOf
		// throw IllegalArgumentException.
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving counts it too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(SHARED_PREFS_KEY_STATUS, newStatus);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes before it returns, so another component calling readStatus right
				// afterwards sees the new status.
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist result) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before the broadcast goes out, so a receiver calling
		// getCurrentPlaylist gets this result.
		currentPlaylist = result;
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast." + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a saved timestamp 90,000,000 ms
					// before startTime, the age exceeds the limit, so the status becomes STALE and
					// null is returned. A negative age (a timestamp after startTime) is stale too,
					// and a limit of 0 skips the check.
					long age = startTime - loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// A load cancelled meanwhile is discarded by the caller
					if (!cancelled)
						AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					// A cancelled load that did not fail keeps the LOADING status, and
					// onHandleIntent then reports it as cancelled.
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastExpanded(Playlist result) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As in broadcastLoaded, the current playlist is updated before the broadcast is sent.
		currentPlaylist = result;
		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// Missing input is reported as ERROR_SAVING with no write attempted.
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader lets onDestroy see it saving, and since the status is SAVING it
		// leaves this save running.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		try {
			if (loader == null)
				return;
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
