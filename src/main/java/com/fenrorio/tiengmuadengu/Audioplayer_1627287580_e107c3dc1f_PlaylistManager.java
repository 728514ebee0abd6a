/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step sets a status that is also written to SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from any component. Results go out as local
 * broadcasts. The last loaded or expanded playlist sits in a static field: a load or expand stores
 * it, and a later expand or save reads it, so an expand or save needs an earlier load. Cancel
 * requests are caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks between steps.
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

public class Audioplayer_1627287580_e107c3dc1f_PlaylistManager extends IntentService
{
	/**
	 * Prefix of every action and broadcast name, and part of the SharedPreferences file name that
	 * setStatus and readStatus share; changing it makes readStatus miss earlier saved status and
	 * return UNKNOWN.
	 */
	private static String PACKAGE_PREFIX = "com.example.tiengmuadengu.Audioplayer_1627287580_e107c3dc1f.";

	// Actions
	static private final String ACTION_LOAD = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";
	/**
	 * Package-visible, unlike the other actions, so expand intents can be built outside this
	 * class; only load has a factory method here.
	 */
	static final String ACTION_EXPAND = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";
	static private final String ACTION_CANCEL = PACKAGE_PREFIX + "PlaylistManager.action.CANCEL";
	
	// Broadcast Actions
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ERROR = PACKAGE_PREFIX + "PlaylistManager.broadcast.ERROR";

	// Statuses
	static private final String STATUS_KEY = "STATUS";

	// Parameters
	static final String PARAM_FILENAME = "com.example.tiengmuadengu.PlaylistManager.extra.FILENAME";
	static private final String PARAM_PLAYLIST_ID = "com.example.tiengmuadengu.PlaylistManager.extra.PLAYLIST_ID";
	static private final String PARAM_MAX_AGE_MSECS = "com.example.tiengmuadengu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String PARAM_STATUS = "com.example.tiengmuadengu.PlaylistManager.extra.STATUS";
	/**
	 * Expansion builds a playlist only when all four resource id extras are present and non-zero.
	 */
	static final String PARAM_FILES_RES_ID = "com.example.tiengmuadengu.PlaylistManager.extra.FILES_RES_ID";
	static final String PARAM_TITLES_RES_ID = "com.example.tiengmuadengu.PlaylistManager.extra.TITLES_RES_ID";
	static final String PARAM_DESCRIPTIONS_RES_ID = "com.example.tiengmuadengu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PARAM_TRACK_TYPES_RES_ID = "com.example.tiengmuadengu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured unless the filename is the empty string; a null filename passes that check, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	static final String PARAM_SAVE_AFTER_EXPANDING = "com.example.tiengmuadengu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Returns the text every ACTION_ and BROADCAST_ constant above starts with.
	 */
	public static String getActionPrefix()
	{
		return PACKAGE_PREFIX + "PlaylistManager" + ".";
	}
	
	/**
	 * Builds an explicit intent for this service with a max age of 0, which turns off the
	 * staleness check; without the extra, onHandleIntent would default to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1627287580_e107c3dc1f_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		
		// A maximum age of 0 means the playlist never goes stale
		long maxAgeInMilliSeconds = 0;
		intent.putExtra(PARAM_MAX_AGE_MSECS, maxAgeInMilliSeconds);
		return intent;
	}
	
	// State
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the saved status; volatile because onDestroy reads it on the main thread while the
	 * worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Shared data structures between main and background threads
	private static Playlist loadedPlaylist;
	/**
	 * Holds the reader for a load or the writer for a save; cancel paths only switch its
	 * cancelMode to SILENT.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Used to indicate that the service has been requested to shutdown
	// This prevents other events that arrive after the stop request being processed
	// e.g. stop request -> cancel expand event -> expand event
	private volatile boolean cancelled;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audioplayer_1627287580_e107c3dc1f_PlaylistManager()
	{
		super("Audioplayer_1627287580_e107c3dc1f_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Writes the field and the preference together, so in-process and cross-component readers see
	 * each transition.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		// Must match the file name in readStatus; commit() writes synchronously on the worker
		// thread.
		SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX + "PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers must call setStatus before broadcastError
		// to report the right reason.
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null)
			intent.putExtra(PARAM_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Reads the saved status rather than a live instance, and counts EXPANDING as loading;
	 * isSaving below counts it as saving too, since an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	// Reads the last status persisted by the service
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX + "PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				// valueOf throws if the stored string names no constant; the only writer here
				// stores status.name().
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	// Playlist Loading & Saving

	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds)
	{
		// Stays null when the load is cancelled, empty, stale, missing or unreadable. A cancelled
		// load leaves the status at LOADING, and the caller reports it.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{		
			try
			{
				// The time is taken before reading, so the time spent reading does not count
				// toward the file age.
				long now = System.currentTimeMillis();

				loader.read(this, filename);
				
				// Don't parse the Playlist if the task was cancelled or the file is empty
				if (!loader.isCancelled() && !loader.isEmpty())
				{
					// maxAgeInMilliSeconds of 0 means unlimited
					long fileAgeInMilliSeconds = now - loader.lastModified;
					// Example: file modified at 1,000 ms, now 5,000 ms, so age is 4,000; with a
					// max of 3,000 the file is STALE. With a max of 0 it always parses, and a
					// negative age (a modification time in the future) counts as stale.
					if (maxAgeInMilliSeconds <= 0 || (fileAgeInMilliSeconds >= 0 && fileAgeInMilliSeconds <= maxAgeInMilliSeconds))
					{
						// FRESH is set before AudioService is told, so a status read there already
						// shows the load as done.
						playlist = loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						
						// A load cancelled meanwhile is discarded by the caller
						if (!cancelled)
							AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isEmpty())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fexp)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioexp)
			{
				ioexp.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}	


	/**
	 * A null playlist or a null or empty filename fails at once. Otherwise the status goes SAVING,
	 * then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so onDestroy, which skips the loader while status is SAVING,
		// leaves a running write alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException exp)
			{
				exp.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	
	// Overridden Service Methods
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress keeps its loader untouched; a pending or running load is only set to
		// SILENT. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.SILENT;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(PARAM_FILENAME);
			// createLoadIntent always sets 0 here; the 24-hour default applies only to intents
			// built elsewhere.
			long maxAgeInMilliSeconds = intent.getLongExtra(PARAM_MAX_AGE_MSECS, 86400000L);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeInMilliSeconds);
			// Any of the three cancel sources turns the outcome into CANCELLED_LOADING, even when
			// a playlist was parsed.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null playlist means stale, empty, missing or unreadable; the not-loaded broadcast
			// carries the status so receivers can tell these apart.
			if (playlist != null)
			{
				Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(playlist);

				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(PARAM_FILENAME, filename);
				resultIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(resultIntent);
			}
			else
			{
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(PARAM_STATUS, status.name());
				resultIntent.putExtra(PARAM_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// The shell's id is kept for error broadcasts before expansion replaces the playlist.
			Playlist shellPlaylist = getLoadedPlaylist();
			if (shellPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = shellPlaylist.id;

			// Resource ids of the track arrays
			int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

			boolean saveAfterExpanding = false;
			String filename = intent.getStringExtra(PARAM_FILENAME);
			if (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false))
				saveAfterExpanding = true;

			Playlist playlist = null;
			// Checked before any resources are read, so a cancel that came first skips all work.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, shellPlaylist.id);
				return;
			}
			else if (shellPlaylist != null)
			{
				Resources resources = this.getResources();
				// 0, the default of a missing id, names no resource
				if (resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0)
				{
					expander = new Playlist.PlaylistExpander(shellPlaylist.id, shellPlaylist.name);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Transfer Playlist attributes to expander
						expander.artist = shellPlaylist.artist;
						expander.imageUrl = shellPlaylist.imageUrl;
						expander.album = shellPlaylist.album;
						expander.genre = shellPlaylist.genre;

						// addTracks returns the expander, so build() yields the expanded playlist.
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel from onStartCommand or onDestroy during the build wins over a built
			// playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// AudioService is told first, and the static playlist is replaced before the
			// broadcast, so receivers that call getLoadedPlaylist get the expanded one.
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);

				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(playlist);
				resultIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(resultIntent);
				
				// The save runs on the same worker thread, so the status moves from EXPANDED
				// through SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever the static field holds; if nothing was loaded, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = Audioplayer_1627287580_e107c3dc1f_PlaylistManager.getLoadedPlaylist();
			String filename = intent.getStringExtra(PARAM_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	
	// Manager commands
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
 		// Runs on the main thread before the intent is queued, so it reaches a load or expand
 		// already running. The flag stays set for the life of this instance, so later load and
 		// expand intents report cancelled.
 		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.SILENT;
			}
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
