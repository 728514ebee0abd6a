/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file. EXPAND fills the current shell playlist with tracks from four string-array
 * resources. SAVE writes the current playlist to a file. Each step is recorded through setStatus,
 * which also stores the status in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any component. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name, and the loaded or expanded playlist is kept in
 * a static field shared across instances.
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

public class Audioplayer_1627287870_551491d619_PlaylistManager extends IntentService {
  /**
   * Written by a CANCEL intent on the main thread and read on the worker thread, so it is
   * volatile. Nothing in this class clears it, so once set it holds for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * The expander and loader of the latest job. They are kept so that onStartCommand and onDestroy,
   * running on the main thread, can cancel them. Each new job replaces the previous one.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader playlistFile;
  /**
   * The last status passed to setStatus. The error and not-loaded broadcasts send its name.
   */
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives any one service instance. LOAD and EXPAND set it, EXPAND reads it as
   * the shell to fill, and SAVE writes it out.
   */
  private static Playlist currentPlaylist;
  public Audioplayer_1627287870_551491d619_PlaylistManager()
  {
    super("Audioplayer_1627287870_551491d619_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  /**
   * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit. A
   * LOAD intent without that extra gets one day (86400000 ms) in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.LOAD", null, context, Audioplayer_1627287870_551491d619_PlaylistManager.class);
    intent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  /**
   * Opens the file and rejects it if it is too old. Otherwise it reads the file, marks it FRESH
   * and hands it to AudioService. Every other outcome returns null, with the reason left in
   * status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds)
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile == null)
      return playlist;
    try
    {
      // Taken before open, so the file's age below is measured from the moment loading began.
      long now = System.currentTimeMillis();
      this.playlistFile.open(this, filename);
      // A cancelled open returns null without changing the status, and onHandleIntent reports it. A
      // failed one gives ERROR_LOADING.
      if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
      {
        // Example: with a maximum of 86400000, a file modified 90000000 ms ago is STALE. A
        // negative age, meaning a modification time after now, is STALE too.
        long fileAgeInMilliSeconds = now - this.playlistFile.lastModified;
        // A non-positive maximum age accepts a playlist file of any age.
        if ((maxAgeInMilliSeconds > 0L) && ((fileAgeInMilliSeconds < 0L) || (fileAgeInMilliSeconds > maxAgeInMilliSeconds)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.playlistFile.read(this);
        setStatus(PlaylistStatus.FRESH);
        // A load cancelled meanwhile is discarded by onHandleIntent.
        if (!this.cancelled)
          AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.playlistFile.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  /**
   * The shared prefix of this class's action and broadcast names. The extra keys use a different
   * prefix.
   */
  public static String getActionPrefix()
  {
    return "com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.";
  }
  static void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1627287870_551491d619_PlaylistManager.currentPlaylist = playlist;
  }
  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename,
   * or an IOException from write ends in ERROR_SAVING and an ERROR broadcast with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistLoader(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        // Returning here skips the error path below, which the other ways out of this block reach.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }
  /**
   * Updates both the field and the stored copy, so the static checks still see the value after
   * this instance is destroyed.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  private void sendSavedBroadcast(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which step failed or was cancelled.
    intent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  static Playlist getCurrentPlaylist()
  {
    return Audioplayer_1627287870_551491d619_PlaylistManager.currentPlaylist;
  }
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  /**
   * Returns UNKNOWN until a job has stored a status. The stored name is turned back into the enum
   * with valueOf.
   */
  private static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this. onCreate runs before any intent reaches onStartCommand or
    // onHandleIntent.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  public void onDestroy()
  {
    // A read or write in progress is flagged to abort, unless the status is SAVING, in which case
    // the loader is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isReading()) || (this.playlistFile.isWriting())))
      this.playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isExpanding())))
      this.expander.cancel();
    super.onDestroy();
  }
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME");
        long maxAgeInMilliSeconds = intent.getLongExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeInMilliSeconds);
        // Three cancel signals are checked: this service's flag, the loader, and an expander left
        // from an earlier EXPAND job. Any of them gives CANCELLED_LOADING, even if the read
        // succeeded.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }
        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null)
        {
          Intent resultIntent = new Intent();
          resultIntent.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
          resultIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.STATUS", this.status.name());
          resultIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", filename);
          this.broadcaster.sendBroadcast(resultIntent);
          return;
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.PLAYLIST_LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before the broadcast goes out, so a receiver can fetch
        // it with getCurrentPlaylist.
        Audioplayer_1627287870_551491d619_PlaylistManager.setCurrentPlaylist(playlist);
        resultIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", filename);
        resultIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(resultIntent);
        return;
      }
      if ("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist left by an earlier LOAD or EXPAND. Its id, title, folder,
        // album, artist and artwork carry over to the expanded playlist.
        Playlist shellPlaylist = Audioplayer_1627287870_551491d619_PlaylistManager.currentPlaylist;
        if (shellPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        }
        String playlistId = shellPlaylist.id;
        // All four resource ids must be supplied. A missing id, the default 0, names no resource and
        // ends in ERROR_EXPANDING.
        int filesResId = intent.getIntExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME");
        // Saving needs the SAVE_AFTER_EXPANDING extra and a filename that is not empty. A null
        // filename passes this check, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = false;
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist playlist = null;
        // A CANCEL that arrived before this job started stops it before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, shellPlaylist.id);
          return;
        }
        else if (shellPlaylist != null)
        {
          Resources resources = getResources();
          if ((resources != null) && (filesResId != 0) && (titlesResId != 0) && (descriptionsResId != 0) && (trackTypesResId != 0))
          {
            this.expander = new Playlist.PlaylistExpander(shellPlaylist.id, shellPlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.folder = shellPlaylist.folder;
              this.expander.album = shellPlaylist.album;
              this.expander.artist = shellPlaylist.artist;
              this.expander.artwork = shellPlaylist.artwork;
              // The four arrays are passed together to expand, and build produces the new playlist
              // from the result.
              playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // The expander may be cancelled from the main thread while it runs. A cancel wins over any
        // playlist already built.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist; the current playlist is only replaced below.
          AudioService.onPlaylistExpanded(playlist);
          Intent resultIntent = new Intent();
          resultIntent.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
          Audioplayer_1627287870_551491d619_PlaylistManager.setCurrentPlaylist(playlist);
          resultIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(resultIntent);
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
          return;
        }
        // Reached when resources are null, any resource id is 0, or expansion produced no
        // playlist.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }
      if ("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist is current. With none, savePlaylist reports ERROR_SAVING.
        savePlaylist(Audioplayer_1627287870_551491d619_PlaylistManager.currentPlaylist, intent.getStringExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand.
    }
  }
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while onHandleIntent may be busy on the worker thread, so
    // CANCEL reaches a job in progress instead of waiting in the queue.
    if ((intent != null) && ("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service also leads to onDestroy, which repeats the cancel checks on the
      // loader and expander.
      stopSelf();
    }
    // The CANCEL intent is still queued afterwards. onHandleIntent matches no action for it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
