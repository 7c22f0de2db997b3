/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, taking one
 * queued intent at a time. The latest playlist sits in a static field that LOAD and EXPAND replace
 * and that SAVE and EXPAND read. Every step records a status in the in-memory field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers without
 * binding. Results go out as local broadcasts. CANCEL is handled in onStartCommand on the main
 * thread: it sets volatile fields that the running load or expand checks afterwards.
 */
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

public class Audioplayer_1600118275_1138b45e6e_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance. LOAD and EXPAND set it only on success, and
   * setCurrentPlaylist can set it from outside.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * The fields from here down are volatile because onStartCommand and onDestroy write them on the
   * main thread while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value setStatus persisted. broadcastError puts its name into error
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1600118275_1138b45e6e_PlaylistManager()
  {
    super("Audioplayer_1600118275_1138b45e6e_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness test in loadPlaylist. If the extra is missing,
   * onHandleIntent falls back to a positive default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.LOAD", null, context, Audioplayer_1600118275_1138b45e6e_PlaylistManager.class);
    intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null and sets a matching status when loading fails, the playlist is stale, the file is
   * missing or an IO error occurs. If the loader is still running or was cancelled, it returns
   * null and leaves the status as it was. On success it sets FRESH and tells AudioService before
   * returning. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives age
   * 90,000,000, which is over maxAge, so the result is STALE and null.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    try
    {
      // Taken before load, so the age is measured from the moment loading began.
      long now = System.currentTimeMillis();
      this.loader.load(this, filename);
      if (this.loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      if ((!this.loader.isRunning()) && (!this.loader.isCancelled()))
      {
        long age = now - this.loader.timestamp;
        // a positive max age rejects playlists that are too old or stamped in the future
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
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
   * Gives UNKNOWN when the preferences or the key are absent. Enum valueOf throws
   * IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getIntentPrefix()
  {
    return "com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast.
   * Otherwise it saves through a new loader that wraps the playlist and ends at SAVED plus
   * PLAYLIST_SAVED, or at ERROR_SAVING if an IOException occurs.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // This replaces the loader field, and onDestroy reads that field. Because the status is SAVING
    // at this point, onDestroy will not mark this loader cancelled.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The status is written to memory and to preferences together, so the broadcasts and the static
   * readers agree.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(broadcast);
  }
  
  /**
   * commit() writes synchronously. Once it returns, readStatus from any component sees the new
   * value.
   */
  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name so receivers can tell which failure occurred. The filename and
   * playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Reads the persisted status, not the instance field, so callers need no service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set here, before any intent is delivered. Every broadcast method depends on it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader stays untouched while a save is in progress. Any other pending or running loader is
    // marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is recorded before the filename is checked, so pollers see activity at once.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");
      // 86,400,000 ms (24 hours) when the intent carries no max-age extra.
      long maxAge = intent.getLongExtra("com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Any of these counts as a cancelled load: the CANCEL flag, a loader still running after
      // load returned, or a cancelled expander. Each reports CANCELLED_LOADING, even when a
      // playlist came back.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isRunning())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The status that loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) goes with the
      // broadcast, so receivers learn why nothing loaded.
      if (playlist == null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcast);
        return;
      }
      if (playlist != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // Assigned before the broadcast is sent, so a receiver calling getCurrentPlaylist gets the
        // new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(broadcast);
      }
      return;
    }
    if ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND always works on whatever playlist is current. Without one it falls through to
      // ERROR_EXPANDING with no id.
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        int filesResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null filename still passes the empty-string test. If the flag is set, savePlaylist
        // then reports ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist = null;
        // A CANCEL that arrived before expansion stops the work before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies the source playlist's metadata, so the expanded playlist keeps its
              // category, author, description and version.
              this.expander.category = playlist.category;
              this.expander.author = playlist.author;
              this.expander.description = playlist.description;
              this.expander.version = playlist.version;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // onStartCommand can cancel the expander while expand runs, so it is checked again after
        // the build.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          // Order of success steps: status EXPANDED, notify AudioService, replace the current
          // playlist, broadcast the id, then save if requested. The save moves the status on to
          // SAVING and then SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcaster.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
          return;
        }
        // This is reached when no playlist was built, for example when getResources returned null.
        // The broadcast keeps the source id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null current playlist, or a missing filename extra, ends in ERROR_SAVING inside
      // savePlaylist.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    if ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.CANCEL".equals(action)) {
      return;
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is acted on here because onStartCommand runs on the main thread as soon as the intent
    // arrives, while onHandleIntent is busy with earlier queued work. It sets the flag, marks the
    // loader cancelled, cancels the expander and stops the service.
    if ((intent != null) && ("com.vellalia.animalsounds.Audioplayer_1600118275_1138b45e6e.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
    return super.onStartCommand(intent, flags, startId);
  }
}
