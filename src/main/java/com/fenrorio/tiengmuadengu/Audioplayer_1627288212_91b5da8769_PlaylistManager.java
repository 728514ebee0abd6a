/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast. The latest status is kept both in a volatile field
 * and in private shared preferences, so the static isLoading, isExpanding and isSaving checks can
 * read it from any context. A load stores its result in the static currentPlaylist; expand reads
 * and replaces that playlist, and save writes it out. AudioService is told after a fresh load and
 * after an expand. Cancel intents are caught in onStartCommand on the main thread, setting flags
 * that the worker checks after loading or expanding.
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
 * Class for Playlist management that can load, expand and save playlists in
 * background. Intended to be called via startService.
 */
public class Audioplayer_1627288212_91b5da8769_PlaylistManager extends IntentService {

	// Action prefix
	private static String sActionPrefix = "com.fenrorio.tiengmuadengu.Audioplayer_1627288212_91b5da8769.PlaylistManager.";

	// Prefix of the extras, which differs from the action prefix
	private static final String sExtraPrefix = "com.fenrorio.tiengmuadengu.PlaylistManager.";

	// Name of the shared preferences holding the status
	private static final String sPreferencesName = "com.fenrorio.tiengmuadengu.Audioplayer_1627288212_91b5da8769.PlaylistManager";

	// Action names to be used by clients of this class
	private static String sActionLoadPlaylist = sActionPrefix + "action.LOAD";
	private static String sActionExpandPlaylist = sActionPrefix
			+ "action.EXPAND";
	private static String sActionSavePlaylist = sActionPrefix + "action.SAVE";
	private static String sActionCancelLoading = sActionPrefix + "action.CANCEL";

	// Broadcast intent names that can be used to register receivers for specific
	// events
	private static String sBroadcastActionLoadSuccess = sActionPrefix
			+ "broadcast.PLAYLIST_LOADED";
	private static String sBroadcastActionLoadFailure = sActionPrefix
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static String sBroadcastActionExpandSuccess = sActionPrefix
			+ "broadcast.PLAYLIST_EXPANDED";
	private static String sBroadcastActionSaveSuccess = sActionPrefix
			+ "broadcast.PLAYLIST_SAVED";
	private static String sBroadcastActionError = sActionPrefix
			+ "broadcast.ERROR";

	// Intent category to be used for broadcasting
	private static String sBroadcastCategory = Intent.CATEGORY_DEFAULT;

	// Extras files names for communication
	private static final String EXTRA_FILENAME = sExtraPrefix + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = sExtraPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = sExtraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = sExtraPrefix + "extra.STATUS";

	/**
	 * Resource ids of the four string arrays the expand action reads; each must be non-zero for
	 * expansion to run at all.
	 */
	private static final String EXTRA_FILES_RES_ID = sExtraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = sExtraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = sExtraPrefix	+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = sExtraPrefix + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after an expand also needs a filename other than the empty string; a null filename
	 * passes that check and then ends in ERROR_SAVING inside savePlaylist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = sExtraPrefix + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Single key under which setStatus writes and readStatus reads the status enum name.
	 */
	private static String sStatusKey = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader and expander of the request in progress are kept in fields so that onStartCommand
	 * and onDestroy, running on the main thread, can cancel them; volatile makes the worker's
	 * assignments visible there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and not cleared anywhere in this class, so later loads, and expands
	 * of an existing playlist, handled by the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	// The playlist that is currently loaded
	// There can only be one
	private static Playlist currentPlaylist;

	/**
	 * Starts as UNKNOWN for each instance; broadcastError and the load-failure broadcast send its
	 * name, so each path sets it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1627288212_91b5da8769_PlaylistManager() {
		// The name labels the worker thread that IntentService starts.
		super("Audioplayer_1627288212_91b5da8769_PlaylistManager");
	}

	/*
	 * Methods to create intents
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		// Explicit intent for this service. A max age of 0 turns off the staleness check in
		// loadPlaylist, whereas an intent without the extra gets a one-day default in
		// onHandleIntent.
		Intent intent = new Intent(sActionLoadPlaylist, null, packageContext,
				Audioplayer_1627288212_91b5da8769_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Private methods
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		// Returns a playlist only when the loader neither failed nor was cancelled and the data is
		// fresh enough. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND,
		// or, for a cancelled loader, with status left at LOADING.
		Playlist playlist = null;

		// Stored in the field rather than a local so that a cancel arriving on the main thread can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the load started, so the time spent loading does not
				// count toward it.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				// Skip if the loader has been cancelled or failed
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check whether the loaded data is too old
					long ageInMilliSecs = startTime - loader.timestamp;
					// Example: maxAge 3,600,000 with data stamped two hours before the start gives
					// age 7,200,000, which is STALE and returns null. A negative age, meaning data
					// stamped after the start, is also stale. A maxAge of 0 or less accepts any
					// age.
					if (maxAgeInMilliSecs > 0
							&& (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the result in
						// currentPlaylist, unless a cancel came meanwhile.
						if (!cancelled) {
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separate from other I/O errors, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return sActionPrefix;
	}

	/**
	 * Lets other code replace the shared playlist that expand and save act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is rejected before SAVING is recorded.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is recorded before writing so that onDestroy leaves the loader alone during the
		// save.
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a new loader, replacing the loader left by any earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only reached if we've gone wrong somewhere and didn't return in the
		// "try" block above
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status, then commits it synchronously to shared preferences, so every
	 * status change does disk I/O on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(sStatusKey, status);
	}

	/**
	 * The first parameter is the preference key, not a status value.
	 */
	private void persistStatus(String status, PlaylistStatus toStatus) {
		SharedPreferences preferences = this.getSharedPreferences(
				sPreferencesName, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(status, toStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(sBroadcastActionSaveSuccess);
		intent.addCategory(sBroadcastCategory);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always attached; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(sBroadcastActionError);
		intent.addCategory(sBroadcastCategory);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * Overridden methods of IntentService
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers registered within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading in progress - just the loading
		// Don't cancel the save operation
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (sActionLoadPlaylist.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 1 day
				long maxAgeInMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A load with an empty or missing filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					// No filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeInMilliSecs);

					// Cancellation takes precedence over the result: even a loaded playlist is
					// dropped here, though AudioService may already have received it if the cancel
					// flag was set too late.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(sBroadcastActionLoadSuccess);
							broadcastIntent.addCategory(sBroadcastCategory);

							// The static playlist is replaced only on success; a failed or
							// cancelled load leaves the earlier playlist in place.
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);

						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(sBroadcastActionLoadFailure);
						broadcastIntent.addCategory(sBroadcastCategory);
						// The status extra tells receivers why no playlist came back, for example
						// STALE for data older than the max age.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (sActionExpandPlaylist.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist
				Playlist currentPlaylist = Audioplayer_1627288212_91b5da8769_PlaylistManager.currentPlaylist;

				// The static field is read once into this local, so the whole expansion works on
				// one snapshot even if setCurrentPlaylist runs meanwhile.
				if (currentPlaylist != null) {
					// Kept so that error broadcasts name the playlist being expanded, even after
					// an expanded version exists.
					String originalPlaylistId = currentPlaylist.id;
					// All four resource ids must be supplied. 0 is not a valid resource id, so a
					// missing one ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean pleaseSave = !"".equals(expandedFilename)	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts skips reading the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null && filesResId != 0 && titlesResId != 0
								&& descriptionsResId != 0 && trackTypesResId != 0) {
							// The expander starts with the current id and name, and is given the
							// current playlist's metadata, settings, options and extras references
							// before expanding.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);

							if (expander != null) {
								// getStringArray throws Resources.NotFoundException for an id that
								// names no string array; nothing here catches it.
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.metadata = currentPlaylist.metadata;
								expander.settings = currentPlaylist.settings;
								expander.options = currentPlaylist.options;
								expander.extras = currentPlaylist.extras;

								expandedPlaylist = expander
										.expand(files, titles, descriptions,
												trackTypes).toPlaylist();
							}

						}
					}

					// A cancelled expander takes precedence over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; the static field is
						// replaced only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(sBroadcastActionExpandSuccess);
							broadcastIntent.addCategory(sBroadcastCategory);
							// Set the current playlist to the expanded version
							Audioplayer_1627288212_91b5da8769_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save uses the expanded playlist directly and replaces the EXPANDED
						// status with SAVING, then SAVED or ERROR_SAVING.
						if (pleaseSave) {
							savePlaylist(expandedPlaylist, expandedFilename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}

				} else {
					// With no loaded playlist there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (sActionSavePlaylist.equals(action)) {
				// Saves whatever the static field holds; if it is null the save ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audioplayer_1627288212_91b5da8769_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (sActionCancelLoading.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the persisted status rather than an instance field, so it reflects the last status any
	 * instance wrote; EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts here, so during an expansion isLoading, isExpanding and isSaving all
	 * return true.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Cancels loading and expansion right away and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request; the cancel intent is still passed
		// to super and later ignored by onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (sActionCancelLoading.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				// Asks the service to stop; onDestroy then repeats the cancellation for a loader
				// or expander still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the key was never written; valueOf throws if the stored string
		// names no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				sPreferencesName, MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(sStatusKey)) {
				status = PlaylistStatus.valueOf(preferences.getString(
						sStatusKey, status.name()));
			}
		}

		return status;
	}

}
