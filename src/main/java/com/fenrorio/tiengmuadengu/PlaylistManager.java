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
 * IntentService used to perform operations on playlists in the background: loading a playlist
 * from a file, expanding the loaded playlist from array resources and saving the loaded playlist
 * to a file. Results are reported through local broadcasts and the last known run state is kept
 * in shared preferences.
 * @see Playlist.PlaylistLoader for details of how playlist files are read and written
 */
public class PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance and is shared by every intent. Load
	 * and expand replace it; save and expand read it.
	 */
	private static Playlist loadedPlaylist = null;
	

	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/** 
	 * The name given to the {@link android.content.SharedPreferences} file used to store details
	 * of the manager's run-time state
	 */
	private static final String PREF_FILE_NAME =
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager";
	/** The key used to store the manager's last known run state in the shared preferences file */
	private static final String STATUS_KEY = "STATUS";
	/** Maximum age of a playlist file in milliseconds (one day) used when none is passed in */
	private static final long DEFAULT_MAX_LOAD_AGE = 86400000L;
	
	private static final String ACTION_LOAD = 
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = 
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
		"com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME =
		"com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.fenrorio.tiengmuadengu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.fenrorio.tiengmuadengu.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.fenrorio.tiengmuadengu.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Intent data extra used to pass in the ID of the string array resource holding the files of
	 * the tracks belonging to a playlist
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Intent data extra used to pass in the ID of the string array resource holding the titles of
	 * the tracks belonging to a playlist
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"com.fenrorio.tiengmuadengu.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Intent data extra used to pass in the ID of the string array resource holding descriptions 
	 * of all of the tracks belonging to a playlist
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.fenrorio.tiengmuadengu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Intent data extra used to pass in the ID of the string array resource holding type 
	 * identifiers for all of the tracks belonging to a playlist
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.fenrorio.tiengmuadengu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Intent data extra used to pass in whether the expanded playlist is to be saved to the file
	 * given in the file name extra
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.fenrorio.tiengmuadengu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public PlaylistManager() {
		super("Audioplayer_1627288305_352ca4a672_PlaylistManager");
	}

	/**
	 * The string argument becomes the file name extra. A max age of 0 turns off the staleness
	 * check in loadPlaylist, so the one day default never applies to intents built here.
	 */
	static Intent createLoadIntent(Context context, String maxLoadTime) {
		Intent result = new Intent(ACTION_LOAD, null,				
				context, PlaylistManager.class);			
		result.putExtra(EXTRA_FILENAME, maxLoadTime);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. The status
	 * then says which, except that a cancel leaves it for the caller to report.
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long checkTime = System.currentTimeMillis();
				loader.open(this, file);
				if(!(loader.isCancelled() || loader.hasFailed())) {
					long age = checkTime - loader.lastModified;
					// A negative age (modified after checkTime) also counts as stale. Example:
					// with maxAge 86400000, a file modified 90000000 ms before checkTime gives
					// STALE. A maxAge of 0 or less skips the check.
					if(maxAge > 0L && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the load broadcast goes
						// out, unless a cancel came meanwhile.
						if(!cancelled) {
							AudioService.playlistLoaded(result);
						}
					}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * The action and broadcast names start with this prefix; the extra names use a shorter one.
	 */
	public static String getPrefix() {
		return "com.fenrorio.tiengmuadengu.Audioplayer_1627288305_352ca4a672.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * Saves the given playlist to the given file and broadcasts the outcome.
	 * @param playlist Playlist to save. If it is null, nothing is saved and an error is reported.
	 * @param filename File to save to. If it is null or empty, nothing is saved and an error is
	 * reported.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true so every path that does not finish the write ends with ERROR_SAVING and an
		// error broadcast. This includes a null playlist or an empty file name.
		boolean errorEncountered = true;
		if(playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.writePlaylist(this, filename);
				errorEncountered = false;
				// Status is set before the broadcast, so receivers that call isSaving no longer
				// see SAVING.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);						
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(errorEncountered) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the run-time status of the manager
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in memory for broadcasts and in preferences so the static is* queries can read it
		// without a service instance.
		this.status  = status;
		persistStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intentToBroadcast = new Intent();		
		intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		// Local broadcast: only receivers in this app's process get it.
		broadcaster.sendBroadcast(intentToBroadcast);
	}

	private void persistStatus(String name, PlaylistStatus status) {
		// Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so the stored status is
		// current when setStatus returns.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored as the enum constant name and parsed back with valueOf. Renaming a
				// PlaylistStatus constant makes an old stored value throw IllegalArgumentException
				// in readStatus.
				editor.putString(name, status.name());
				editor.commit();
			}
		}
		
	}

	
	private void broadcastError(String sourceFile, String playlistId) {
		Intent resultIntent = new Intent(); 
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so setStatus must be called first to tell the receiver which
		// operation failed.
		resultIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(sourceFile != null) {
			resultIntent.putExtra(EXTRA_FILENAME, sourceFile);
		}
		if(playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}					
		broadcaster.sendBroadcast(resultIntent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// UNKNOWN when nothing has been stored yet. Reads the persisted value, so it reflects the
		// last status any instance wrote.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));			
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent is handled, so later broadcasts never
		// see a null broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

		
	@Override
	public void onDestroy() {
		// The loader is also used for saving, so a write in progress is left to finish. An
		// expansion is always cancelled.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isRunning() || loader.isPending()) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				/* Load the playlist from the given file. A file older than the maximum age is 
				 * reported as stale and not loaded
				 */
				setStatus(PlaylistStatus.LOADING);
				String oldPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent.
				long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_LOAD_AGE);
				String errorFileName = oldPlaylistFile;
				if(oldPlaylistFile != null && !"".equals(oldPlaylistFile)) {
					Playlist result = loadPlaylist(oldPlaylistFile, maxLoadAge);
					// A cancel can set these from the main thread while the load runs, so the
					// outcome is checked only after loadPlaylist returns.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(errorFileName, null);
					}
					else {
						if(result != null) {
							if(result != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getLoadedPlaylist get this playlist.
								setLoadedPlaylist(result);
								resultIntent.putExtra(EXTRA_FILENAME, oldPlaylistFile);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);							
								broadcaster.sendBroadcast(resultIntent);
							}
						}
						else {						
							Intent resultIntent = new Intent(); 
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, oldPlaylistFile);										
							broadcaster.sendBroadcast(resultIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(errorFileName, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;				
				Playlist source = getLoadedPlaylist();
				// Expansion works on the loaded playlist; without one it fails at once.
				if(source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				// All four array ids must be passed: 0 is not a valid resource id, so a missing one
				// ends in ERROR_EXPANDING.
				int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the flag and a non-empty file name. A null name passes here, but
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else {
					if(source != null) {
						Resources res = getResources();
						if(res != null && filesRid != 0 && titlesRid != 0 && descriptionsRid != 0 && trackTypesRid != 0) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesRid);
								String[] titles = res.getStringArray(titlesRid);
								String[] descriptions = res.getStringArray(descriptionsRid);
								String[] trackTypes = res.getStringArray(trackTypesRid);
								expander.description = source.description;
								expander.author = source.author;
								expander.artwork = source.artwork;
								expander.link = source.link;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
				}
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if(result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(result);
						if(result != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast
							// and before the optional save, which writes this result.
							setLoadedPlaylist(result);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);							
							broadcaster.sendBroadcast(resultIntent);							
						}
						if(saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action)) {				
				// savePlaylist sets SAVING again itself, or ERROR_SAVING when nothing is loaded.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// Handled here on the main thread because onHandleIntent would only see it after the
			// running intent finishes.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					/*
					 * Cancel any ongoing load operation
					 */
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;				
				}
				if(expander != null) {
					/**
					 * Cancel any ongoing expander operation
					 */
					expander.cancel();
				}

				// stopSelf() leads to a call to onDestroy(), in which operations will be cancelled
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
