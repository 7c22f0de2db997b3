package com.vellalia.animalsounds;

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
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread and announces results through local
 * broadcasts. The latest status is kept in shared preferences.
 */
public class Audioplayer_1600118275_1138b45e6e_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the last loaded or expanded playlist outlives each service instance and is shared
   * with static callers.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
   * reads them on the worker thread.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1600118275_1138b45e6e_PlaylistManager()
  {
    super("Audioplayer_1600118275_1138b45e6e_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1600118275_1138b45e6e_PlaylistManager.class);
    localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check. An intent without this extra gets one day
    // (86,400,000 ms) instead.
    localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    try
    {
      long l1 = System.currentTimeMillis();
      this.loader.load(this, paramString);
      if (this.loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      // If the loader is still running or was cancelled, null is returned and the status stays
      // LOADING.
      if ((!this.loader.isRunning()) && (!this.loader.isCancelled()))
      {
        // Age of the stored playlist, as now minus the loader timestamp. With a max age of
        // 86,400,000 ms (one day), a file stamped 90,000,000 ms ago is marked STALE and null is
        // returned.
        long l2 = l1 - this.loader.timestamp;
        // a positive max age rejects playlists that are too old or stamped in the future
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return localPlaylist;
        }
        localPlaylist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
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
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager", MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // The stored string must be a PlaylistStatus constant name, because valueOf throws for
      // anything else.
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getIntentPrefix()
  {
    return "com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename fails at once with ERROR_SAVING. That includes
    // SAVE when no playlist is current.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Every status change goes to both the field and shared preferences, so components without the
   * service instance can query it.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    storeStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows
        // it.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the stored status rather than the instance field, so callers need only a context.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left running when the service is destroyed. Only loads are cancelled
    // here.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.LOAD".equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String localFilename = paramIntent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((localFilename == null) || ("".equals(localFilename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFilename, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(localFilename, l);
      // A loader still running here is treated as interrupted, so it is reported as
      // CANCELLED_LOADING, not as a missing playlist.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isRunning())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(localFilename, null);
        return;
      }
      if (localPlaylist == null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The status tells receivers why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING, or
        // LOADING after an interrupted load.
        localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", localFilename);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The static playlist is set before broadcasting, so receivers can read it through
        // getCurrentPlaylist.
        currentPlaylist = localPlaylist;
        localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", localFilename);
        localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcaster.sendBroadcast(localIntent);
      }
      return;
    }
    if ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 != null)
      {
        String localId = localPlaylist1.id;
        // All four ids default to 0. getStringArray throws Resources.NotFoundException for an id
        // it cannot resolve, so callers must supply each one.
        int k = paramIntent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
        int n = paramIntent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int i1 = paramIntent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String localFilename = paramIntent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");
        boolean bool = false;
        // A save needs both the flag and a non-empty filename. A null filename passes this test,
        // but savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(localFilename)) && (paramIntent.getBooleanExtra("com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          bool = true;
        }
        Playlist localPlaylist2 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(k);
              String[] arrayOfString2 = localResources.getStringArray(m);
              String[] arrayOfString3 = localResources.getStringArray(n);
              String[] arrayOfString4 = localResources.getStringArray(i1);
              Playlist.PlaylistExpander localPlaylistExpander = this.expander;
              localPlaylistExpander.category = localPlaylist1.category;
              localPlaylistExpander.author = localPlaylist1.author;
              localPlaylistExpander.description = localPlaylist1.description;
              localPlaylistExpander.version = localPlaylist1.version;
              localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localId);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist2 != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The current playlist is replaced before broadcasting, as in LOAD.
            currentPlaylist = localPlaylist2;
            localIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcaster.sendBroadcast(localIntent);
          }
          if (bool) {
            savePlaylist(localPlaylist2, localFilename);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, localId);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.SAVE".equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    if ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.CANCEL".equals(str)) {
      return;
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is caught here, on the main thread, because IntentService queues intents and
    // onHandleIntent would only see it after the current job ends. The cancelled flag is never
    // reset, so every later LOAD or EXPAND on this instance reports a cancelled status.
    if ((paramIntent != null) && ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // CANCEL is still passed on and queued, so it later reaches onHandleIntent, which ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
