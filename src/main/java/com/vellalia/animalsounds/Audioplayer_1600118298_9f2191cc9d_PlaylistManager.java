/*
 * Loads a playlist file, expands the current playlist from four parallel string-array resources,
 * or saves it, handling one queued intent at a time on the IntentService worker thread. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * query methods can report progress from any context. Results go out as local broadcasts. The
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read.
 * CANCEL takes effect in onStartCommand, and the worker checks for it after each load or expand.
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

public class Audioplayer_1600118298_9f2191cc9d_PlaylistManager extends IntentService {

  /**
   * onHandleIntent dispatches on these actions. ACTION_CANCEL only has an effect in
   * onStartCommand, because that runs before the intent is queued behind work already under way.
   */
  static final String ACTION_LOAD = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager.action.CANCEL";
  /**
   * Sent through LocalBroadcastManager, so only receivers registered inside this app process get
   * them.
   */
  static final String BROADCAST_PLAYLIST_LOADED = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager.broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.vellalia.animalsounds.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * The status is stored under PREF_STATUS in this file, which lets readStatus and the is… helpers
   * see it without the service instance.
   */
  static final String PREFERENCES_NAME = "com.vellalia.animalsounds.Audioplayer_1600118298_9f2191cc9d.PlaylistManager";
  static final String PREF_STATUS = "STATUS";

  /**
   * Volatile because onDestroy and onStartCommand run on the main thread while the worker thread
   * writes this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so the playlist outlives a single service instance; EXPAND and SAVE take their input
   * from here, not from the intent.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Only ever set to true, in onStartCommand, so every later intent handled by this same instance
   * sees it as cancelled.
   */
  private volatile boolean cancelled;
  
  public Audioplayer_1600118298_9f2191cc9d_PlaylistManager() {
    super("Audioplayer_1600118298_9f2191cc9d_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1600118298_9f2191cc9d_PlaylistManager.class);
    i.putExtra(Audioplayer_1600118298_9f2191cc9d_PlaylistManager.EXTRA_FILENAME, filename);
    i.putExtra(Audioplayer_1600118298_9f2191cc9d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or the loader was cancelled or
   * failed. Only the stale, missing, failed and I/O cases change the status; otherwise it stays as
   * the caller set it.
   */
  private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before load runs, so the time spent loading does not add to the file's
        // age.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long fileAge = currentTime - loader.timestamp;
          // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before currentTime
          // gives fileAge 90,000,000, which is over the limit, so the result is STALE. A timestamp
          // later than the clock gives a negative age, which is also stale unless maxAgeMillis is
          // 0 or less.
          if (maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
            playlist = loader.readPlaylist(this);
          } else {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told here, before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getPreferencesName() {
    return PREFERENCES_NAME;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1600118298_9f2191cc9d_PlaylistManager.currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
    // loader.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader is rebuilt around the playlist to be written, which replaces any loader left from
    // an earlier LOAD.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * Every status change goes through here, so the field and the stored preference stay in step.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(PREF_STATUS, status);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  private void saveStatus(String pref, PlaylistStatus newStatus) {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(pref, newStatus.name());
        // commit writes synchronously, so a readStatus call made right after this sees the new
        // value.
        edit.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name comes from the field, so callers must call setStatus before broadcasting an
    // error.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the stored status rather than the field, so they work without a reference
   * to the running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return currentStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is not marked cancelled, so a save under way is
    // allowed to finish. In any other state a pending or running loader or expander is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports true
        // as soon as work starts.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked after the load, so a cancel arriving mid-load turns even a successful read into
        // CANCELLED_LOADING, and no loaded broadcast is sent.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist gets the new one.
            Audioplayer_1600118298_9f2191cc9d_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // The expanded playlist is built from the current static playlist, so a LOAD must have
        // succeeded first.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = Audioplayer_1600118298_9f2191cc9d_PlaylistManager.getCurrentPlaylist();
        String playlistID = null;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          playlistID = playlist.id;
          // Each ID must name a string-array resource; with the default of 0, getStringArray
          // throws Resources.NotFoundException.
          int filesResID = intent.getIntExtra(Audioplayer_1600118298_9f2191cc9d_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(Audioplayer_1600118298_9f2191cc9d_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(Audioplayer_1600118298_9f2191cc9d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(Audioplayer_1600118298_9f2191cc9d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(Audioplayer_1600118298_9f2191cc9d_PlaylistManager.EXTRA_FILENAME);
          // A null filename passes the empty-string test; savePlaylist then rejects it and records
          // ERROR_SAVING.
          boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audioplayer_1600118298_9f2191cc9d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander keeps the current playlist's id, name, description, version, category
              // and author, and gets its tracks from the four arrays.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] trackFiles = res.getStringArray(filesResID);
                String[] trackTitles = res.getStringArray(titlesResID);
                String[] trackDescriptions = res.getStringArray(descriptionsResID);
                String[] trackTypes = res.getStringArray(trackTypesResID);
                expander.description = playlist.description;
                expander.version = playlist.version;
                expander.category = playlist.category;
                expander.author = playlist.author;
                expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
          // A cancel that lands during expand is reported as CANCELLED_EXPANDING even if a
          // playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first, then the static playlist is replaced and the expanded
            // broadcast is sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audioplayer_1600118298_9f2191cc9d_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Saving changes the status to SAVING and then to SAVED or ERROR_SAVING, so after a
            // save-after-expand the stored status is no longer EXPANDED.
            if (savePlaylistAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          // With no current playlist there is neither a filename nor an ID to put in the error
          // broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is held in the static field; if none is held, savePlaylist
        // reports ERROR_SAVING.
        Playlist playlist = Audioplayer_1600118298_9f2191cc9d_PlaylistManager.getCurrentPlaylist();
        final String filename = intent.getStringExtra(Audioplayer_1600118298_9f2191cc9d_PlaylistManager.EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else  if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so a cancel reaches the loader and expander while the worker is
    // still inside load or expand.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The cancel intent is still passed to super below and queued. When the worker reaches it,
        // the CANCEL branch in onHandleIntent does nothing.
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
