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
 * Runs one intent at a time on a worker thread, except CANCEL, which is handled on the calling
 * thread in onStartCommand. The status is also written to shared preferences so the static
 * isLoading/isSaving/isExpanding checks can read it from other components.
 */
public class Audioplayer_1627287870_551491d619_PlaylistManager extends IntentService {
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcaster;
  private static Playlist currentPlaylist;
  public Audioplayer_1627287870_551491d619_PlaylistManager()
  {
    super("Audioplayer_1627287870_551491d619_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1627287870_551491d619_PlaylistManager.class);
    localIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 disables the age check in loadPlaylist. An intent without this extra gets
    // 86400000 ms (24 hours) instead.
    localIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile == null)
      return localPlaylist;
    try
    {
      long l = System.currentTimeMillis();
      this.playlistFile.open(this, paramString);
      // A cancelled open returns null without changing the status, and onHandleIntent reports it. A
      // failed one gives ERROR_LOADING.
      if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
      {
        // A file dated in the future gives a negative age. With a limit of 86400000, a file
        // 90000000 ms old is also STALE and no playlist is returned.
        long l1 = l - this.playlistFile.lastModified;
        // A non-positive maximum age accepts a playlist file of any age.
        if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return localPlaylist;
        }
        localPlaylist = this.playlistFile.read(this);
        setStatus(PlaylistStatus.FRESH);
        // A load cancelled meanwhile is discarded by onHandleIntent.
        if (!this.cancelled)
          AudioService.onPlaylistLoaded(localPlaylist);
      }
      else if (this.playlistFile.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localPlaylist;
  }
  public static String getActionPrefix()
  {
    return "com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.";
  }
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    Audioplayer_1627287870_551491d619_PlaylistManager.currentPlaylist = paramPlaylist;
  }
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, or a null or empty filename, takes the same ERROR_SAVING path as a failed
    // write.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(paramString, null);
  }
  /**
   * The field feeds the broadcasts and the preferences feed the static queries, so both are always
   * set together.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  private void sendSavedBroadcast(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences1 = getSharedPreferences("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences1 != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences1.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  private void sendErrorBroadcast(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // This reads the current status, so callers set the error status before calling.
    localIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  static Playlist getCurrentPlaylist()
  {
    return Audioplayer_1627287870_551491d619_PlaylistManager.currentPlaylist;
  }
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading here, and as saving in isSaving.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  private static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager", MODE_PRIVATE);
    // The stored string must be a PlaylistStatus constant name, as setStatus writes it. Otherwise
    // valueOf throws IllegalArgumentException.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  public void onDestroy()
  {
    // A running save is left to finish. Only reading or other writing is aborted.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isReading()) || (this.playlistFile.isWriting())))
      this.playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isExpanding())))
      this.expander.cancel();
    super.onDestroy();
  }
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str6 = paramIntent.getStringExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str6 == null) || ("".equals(str6)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(str6, null);
          return;
        }
        Playlist localPlaylist3 = loadPlaylist(str6, l);
        // Cancellation is checked before the null result, so a cancelled load reports
        // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(str6, null);
          return;
        }
        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        if (localPlaylist3 == null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          localIntent4.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.STATUS", this.status.name());
          localIntent4.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", str6);
          this.broadcaster.sendBroadcast(localIntent4);
          return;
        }
        Intent localIntent5 = new Intent();
        localIntent5.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent5.addCategory("android.intent.category.DEFAULT");
        // The playlist is stored before the broadcast, so receivers can fetch it with
        // getCurrentPlaylist.
        Audioplayer_1627287870_551491d619_PlaylistManager.setCurrentPlaylist(localPlaylist3);
        localIntent5.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME", str6);
        localIntent5.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
        this.broadcaster.sendBroadcast(localIntent5);
        return;
      }
      if ("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = Audioplayer_1627287870_551491d619_PlaylistManager.currentPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        }
        String str2 = localPlaylist1.id;
        // All four resource ids must be supplied. A missing id, the default 0, names no resource and
        // ends in ERROR_EXPANDING.
        int i = paramIntent.getIntExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str3 = paramIntent.getStringExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME");
        int n = 0;
        // A null filename still enables saving. savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          n = 1;
        Playlist localPlaylist2 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, localPlaylist1.id);
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if ((localResources != null) && (i != 0) && (j != 0) && (k != 0) && (m != 0))
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.folder = localPlaylist1.folder;
              localExpander.album = localPlaylist1.album;
              localExpander.artist = localPlaylist1.artist;
              localExpander.artwork = localPlaylist1.artwork;
              localPlaylist2 = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, str2);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist; the current playlist is only replaced below.
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist2 != null)
          {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            Audioplayer_1627287870_551491d619_PlaylistManager.setCurrentPlaylist(localPlaylist2);
            localIntent3.putExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcaster.sendBroadcast(localIntent3);
          }
          if (n != 0)
            savePlaylist(localPlaylist2, str3);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, str2);
        return;
      }
      if ("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // If there is no current playlist, this ends in ERROR_SAVING.
        savePlaylist(Audioplayer_1627287870_551491d619_PlaylistManager.currentPlaylist, paramIntent.getStringExtra("com.fenrorio.tiengmuadengu.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand.
      "com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.CANCEL".equals(str1);
    }
  }
  /**
   * CANCEL is acted on here because onHandleIntent would only see it after the running work. The
   * volatile fields make the flag visible to the worker thread. The intent is still queued, and
   * onHandleIntent ignores it.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.fenrorio.tiengmuadengu.Audioplayer_1627287870_551491d619.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
