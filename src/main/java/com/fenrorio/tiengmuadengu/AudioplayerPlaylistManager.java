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
 * Manages and persists the playlist.
 */
public class AudioplayerPlaylistManager extends IntentService
{
	// Actions that can be asked of the PlaylistManager
	private static final String ACTION_PREFIX = "com.example.tiengmuadengu.Audioplayer_1627287674_73e1522ea6.PlaylistManager.";
	/**
	 * Every action shares ACTION_PREFIX, and getActionPrefix exposes it, so senders must build
	 * these strings the same way or onHandleIntent ignores the intent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extras use a different prefix from actions, so keys must match exactly between the sender
	 * and this service.
	 */
	private static final String EXTRA_PREFIX = "com.example.tiengmuadengu.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Extras for load
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Broadcasts go out only through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Status is persisted here so the static isLoading, isSaving and isExpanding checks can read
	 * it without a service instance.
	 */
	private static final String PREF_NAME = "com.example.tiengmuadengu.Audioplayer_1627287674_73e1522ea6.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * a later EXPAND or SAVE reads it.
     */
    private static Playlist loadedPlaylist;
	
	/**
	 * Constructor
	 */
	public AudioplayerPlaylistManager()
	{
		super("Audioplayer_1627287674_73e1522ea6_PlaylistManager");
	}
	
	/**
	 * Get an intent to load a playlist
	 * @param context the context starting the service
	 * @param filename the playlist file to load
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 accepts a stored playlist of any age; without this extra onHandleIntent uses 86400000
		// ms, which is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a playlist file
	 * @param filename the playlist file to load
	 * @param refreshMillisecs maximum age of the stored playlist; 0 or less accepts any age
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long refreshMillisecs)
	{
		final Playlist playlist = null; 
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so age is measured from when the load started.
				final long mediaArchiveTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long mediaArchiveAge = mediaArchiveTime - loader.timestamp;
					// With a 86400000 ms limit, a timestamp 90000000 ms old gives STALE and null
					// is returned. A negative age (timestamp in the future) is also stale.
					if (refreshMillisecs > 0 && (mediaArchiveAge < 0 || mediaArchiveAge > refreshMillisecs))
	    	    	{
	    	    		this.setStatus(PlaylistStatus.STALE);
	    	    	}
					else
					{
						// A successful load is handed to AudioService before it is returned,
						// unless a cancel came meanwhile.
						Playlist permLoadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						if (!cancelled)
							AudioService.setPlaylist(permLoadedPlaylist);
						return permLoadedPlaylist;
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null on stale, not found, I/O error, cancel or failure; callers tell these apart only
		// through status, which a cancel leaves at LOADING for the caller to report.
		return playlist;
	}
	
	/**
	 * Get the prefix for this application's intents
	 * @return the prefix for this application's intents
	 */
	static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		AudioplayerPlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Save a playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Status is set before broadcastError because the broadcast reports the current status.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
		else
		{
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// Create and store the playlist
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null)
	    	{
		    	try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
	    	    	broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, (String) null);
				}
	    	}
		}
	}
	
	/**
	 * Update and persist the status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Every status change also rewrites the preference, so the static readers and this field
		// stay in step.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
    /**
     * Broadcast that the playlist is saved
     * @param filename The filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
	/**
	 * Store the current status of the playlist manager
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		// Store the loading status
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so a status read elsewhere after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}
	
    /**
     * Broadcast an error status
     * @param filename The filename of the playlist
     * @param playlistId The id of the playlist
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus first; the error broadcast carries whatever status is
        // current.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Check if the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Get the last loaded playlist
     */
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    /**
     * Check if the playlist is loading
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	// EXPANDING counts as both loading and saving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Check if the playlist is saving
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Return the loading/saving status of the playlist
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREF_STATUS))
			{
				// valueOf throws if the stored name matches no PlaylistStatus constant, so stored
				// names must stay in line with the enum.
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, status.name()));
			}
		}
		return status;
    }
    
    @Override
	public void onCreate()
	{
		super.onCreate();

		// Used to broadcast playlist status updates
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a load is cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any active loading
			if (loader != null)
			{
				if (loader.isStarted() || loader.isRunning())
				{
					// Cancellation is cooperative: the loader sees this mode and stops on its own.
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}
		
		// Cancel any active expansion
		if (expander != null)
		{
			if (expander.isStarted() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Load the playlist file into memory
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so isLoading is true for
				// the whole handling.
				setStatus(PlaylistStatus.LOADING);
				
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
				else
				{
					Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked only after loadPlaylist returns. The cancelled flag
					// is only ever set to true here, so once a cancel arrives, every later intent
					// handled by this instance reports cancelled.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							// Broadcast that the playlist is loaded
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Keeps the playlist for a later EXPAND or SAVE.
					        this.loadedPlaylist = loadedPlaylist;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					        broadcaster.sendBroadcast(broadcastIntent);
				    	}
					}
					else
					{			
						// Broadcast that the playlist is not loaded
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    	    broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			// Add the included resource's tracks to the playlist
			else if (ACTION_EXPAND.equals(action))
			{
		    	setStatus(PlaylistStatus.EXPANDING);
				
		    	// Get the playlist to expand
		    	Playlist playlist = loadedPlaylist;
		    	if (playlist == null)
		    	{
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
		    	else
		    	{
			    	String playlistId = playlist.id;
			    	
			    	// Get the expansion parameters
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// An empty filename turns saving off; a null filename does not, and
			    	// savePlaylist then reports ERROR_SAVING.
			    	final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	
					Playlist expandedPlaylist = null;
			    	if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
			    	else if (playlist == null)
			    	{
			    		// No playlist to expand
			    	}
			    	else
			    	{
				    	// Get resources to read included resource's file list
				    	Resources res = getResources();
				    	// 0, the default of a missing id, names no resource
				    	if (res != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0)
				    	{
				    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				    		if (expander != null)
				    		{
				    	    	// Get string arrays of included resource's files, titles, descriptions, and track types
				    			String [] filenames = res.getStringArray(filesResId);
				    			String [] titles = res.getStringArray(titlesResId);
				    			String [] descriptions = res.getStringArray(descriptionsResId);
				    			String [] trackTypes = res.getStringArray(trackTypesResId);
				    			
				    			// These are field assignments, so the expander holds the same
				    			// collection objects as the loaded playlist.
				    			expander.tracks = playlist.tracks;
				    			expander.trackOrder = playlist.trackOrder;
				    			expander.trackFiles = playlist.trackFiles;
				    			expander.properties = playlist.properties;
				    			
				    			// Add the tracks in the included resource's file list and build the expanded playlist
				    			expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).toPlaylist();
				    		}
				    	}
			    	}
			    	
			    	// Cancellation wins over a result that was already built.
			    	if (expander != null && expander.isCancelled())
			    	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
			    	}
			    	else if(expandedPlaylist != null)
					{
			    		setStatus(PlaylistStatus.EXPANDED);
			    		
			    		// Notify the AudioService that the playlist is expanded
			    		AudioService.onPlaylistExpanded(expandedPlaylist);

			    		if (expandedPlaylist != null)
						{
							// Broadcast that the playlist is expanded
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        loadedPlaylist = expandedPlaylist;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    	    broadcaster.sendBroadcast(broadcastIntent);
				    	}
						
						if (saveAfterExpanding)
						{
							// The save runs after the expanded broadcast and leaves the status at
							// SAVED or ERROR_SAVING, not EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
		    	}
			}
			// Save the playlist
			else if (ACTION_SAVE.equals(action))
			{
		    	// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
		    	// missing.
		    	setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancelling is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Cancel any loading
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent takes queued
			// intents one at a time and would only reach CANCEL after the current work ends.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// Cancel any active loading
				if (loader != null)
				{
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				
				// Cancel any active expansion
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The super call still queues the intent, CANCEL included, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
