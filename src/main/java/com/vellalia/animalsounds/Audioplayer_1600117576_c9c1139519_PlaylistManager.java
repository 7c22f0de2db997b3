/*
 * Loads, expands and saves a playlist, answering each step by a local broadcast. LOAD reads the
 * file through a PlaylistLoader and rejects it when it is older than the max age; otherwise it
 * publishes the result as the static loaded playlist. EXPAND builds a new playlist from four
 * string-array resources and the loaded playlist's metadata, publishes it, and can then save it.
 * SAVE writes the loaded playlist. CANCEL is acted on in onStartCommand, so it can reach a request
 * that is being handled.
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

/**
 * Handles intents one at a time on a worker thread. The current status is kept both in a field and
 * in SharedPreferences, so the static checks below can read it without a service instance.
 */
public class Audioplayer_1600117576_c9c1139519_PlaylistManager extends IntentService {
  /**
   * The preferences file that holds the status; prefsName returns it so that other code can open
   * the same file.
   */
  private static final String PREFS_NAME = "com.vellalia.animalsounds.Audioplayer_1600117576_c9c1139519.PlaylistManager";
  private static final String ACTION_BASE = "com.vellalia.animalsounds.Audioplayer_1600117576_c9c1139519.PlaylistManager.action.";
  private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
  private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
  private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
  private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
  private static final String EXTRA_BASE = "com.vellalia.animalsounds.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product fits in an int before it is widened
   * to long.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
  private static final String BROADCAST_BASE = "com.vellalia.animalsounds.Audioplayer_1600117576_c9c1139519.PlaylistManager.broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
  private static final String STATUS_KEY = "STATUS";
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance: a LOAD handled by one instance leaves its
   * playlist for a later EXPAND or SAVE.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set only by CANCEL in onStartCommand on the main thread, and read on the worker thread; hence
   * volatile.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Both fields hold the most recently created object, so onStartCommand and onDestroy can cancel
   * it from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;

  public Audioplayer_1600117576_c9c1139519_PlaylistManager() {
    super("Audioplayer_1600117576_c9c1139519_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600117576_c9c1139519_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
    // is accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist read from the file, or null when the read was cancelled or failed, the
   * file was stale, or there was no file. The status it sets tells which case happened.
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMilliSecs) {
    Playlist result = null;
    // A new loader for each call replaces the field, so a cancel reaches the read now running.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        long millis = System.currentTimeMillis();
        // A FileNotFoundException from the read becomes NOT_FOUND. It is caught before IOException
        // because it is a subclass of it; any other I/O error becomes ERROR_LOADING.
        this.loader.load(this, filename);
        // A cancelled read returns null without changing the status. A failed one sets
        // ERROR_LOADING.
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          // The clock is read before the file, so the age counts from the start of the read.
          long age = millis - this.loader.timestamp;
          // A negative age means the saved timestamp is in the future, and it counts as stale. For
          // example, with a max of 86,400,000 ms, a file written 90,000,000 ms ago is STALE and
          // null is returned.
          if (maxAgeMilliSecs > 0
                  && (age < 0 || age > maxAgeMilliSecs)) {
            this.setStatus(PlaylistStatus.STALE);
          } else {
            // The playlist is built only after the age check passes, so a stale file is never
            // turned into a Playlist here.
            result = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told before loadedPlaylist is replaced in onHandleIntent.
            AudioService.onPlaylistLoaded(result);
          }
        } else if (this.loader.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN if nothing was stored yet. valueOf throws IllegalArgumentException if the
   * stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
    // contains is checked first, so the default given to getString matters only if the key
    // disappears between the two calls.
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      result = PlaylistStatus.valueOf(prefs.getString(
              STATUS_KEY,
              PlaylistStatus.UNKNOWN.name()
      ));
    }
    return result;
  }

  public static String prefsName() {
    return PREFS_NAME;
  }

  /**
   * Sets the playlist that EXPAND and SAVE work on without going through a LOAD.
   */
  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null or empty filename, or a null playlist, ends as ERROR_SAVING. The error broadcast
    // leaves out a null filename.
    if (null == playlist || null == filename || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // SAVING is set before the write and SAVED only after the write returns, so the preferences
      // show SAVING for the whole write.
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
          this.broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          this.setStatus(PlaylistStatus.ERROR_SAVING);
          this.broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Both copies must change together, since broadcastError reads the field and the static checks
   * read the preferences.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    this.putStatus(STATUS_KEY, status);
  }

  private void broadcastSaved(final String filename) {
    // Only the filename is sent; receivers that want the playlist call getLoadedPlaylist.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(final String key, final PlaylistStatus status) {
    // The same file and key that readStatus reads, so readStatus returns the last status written
    // here.
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously, so the status is readable as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Either argument may be null, and a null one is left out of the intent, so receivers can test
   * for it with hasExtra.
   */
  private void broadcastError(final String filename,
                              final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status, so callers set the status before broadcasting.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These read the persisted status, which stays at its last value, even EXPANDING, until the next
   * setStatus call.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts stay inside this process. The manager is set here, before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel a read or write that is still running, unless a save is under way.
    if (this.status != PlaylistStatus.SAVING && this.loader != null
            && (this.loader.isPending() || this.loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Unlike the loader, the expander is cancelled even while a save is under way.
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is written before the filename is checked, so a request with a null or empty
        // filename passes through LOADING to ERROR_LOADING without any read.
        this.setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means one day. Zero or a negative value accepts any age.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        } else {
          Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
          // The cancelled flag is never reset in this instance. A cancelled expander left from an
          // earlier expand also makes this load report as cancelled.
          if (this.cancelled || this.loader != null && this.loader.isCancelled()
                  || this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent bIntent = new Intent();
              bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              bIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so receivers calling getLoadedPlaylist see the new
              // playlist.
              loadedPlaylist = playlist;
              bIntent.putExtra(EXTRA_FILENAME, filename);
              bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(bIntent);
            }
          } else {
            Intent bIntent = new Intent();
            bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            bIntent.putExtra(EXTRA_STATUS, this.status.name());
            bIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(bIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the shared static playlist. With none loaded, it reports
        // ERROR_EXPANDING with no id.
        Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          // Kept so that the error broadcasts after the expansion can name the playlist that was
          // being expanded.
          String originalPlaylistId = playlist.id;
          // A missing extra leaves id 0, which getStringArray rejects with
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID,
                  0
          );
          int typesResId = intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID,
                  0
          );
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean save = false;
          // A null filename passes this test. Saving then ends in ERROR_SAVING inside
          // savePlaylist.
          if (!"".equals(filename)) {
            // An empty filename forces save to false, whatever the extra says.
            save = intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING,
                    false
            );
          }
          // Stays null when resources is null, so that case ends as ERROR_EXPANDING.
          Playlist playlistExpanded = null;
          // A cancel that arrived before expansion started skips it entirely.
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
            // Returns without creating an expander and without saving.
            return;
          } else {
            if (playlist != null) {
              Resources resources = this.getResources();
              if (resources != null) {
                // The new expander replaces the field before the arrays are read, so a CANCEL that
                // arrives from here on reaches it.
                this.expander = new Playlist.PlaylistExpander(
                        playlist.id,
                        playlist.name
                );
                if (this.expander != null) {
                  // The getStringArray calls are not guarded: a missing array ends onHandleIntent
                  // by an exception, with the status left at EXPANDING and no broadcast sent.
                  String[] files = resources
                          .getStringArray(filesResId);
                  String[] titles = resources
                          .getStringArray(titlesResId);
                  String[] descriptions = resources
                          .getStringArray(descriptionsResId);
                  String[] types = resources
                          .getStringArray(typesResId);
                  // The metadata is copied from the loaded playlist. Only the tracks come from the
                  // resource arrays.
                  this.expander.description = playlist.description;
                  this.expander.version = playlist.version;
                  this.expander.author = playlist.author;
                  this.expander.category = playlist.category;
                  Playlist.PlaylistExpander playlistExpander = this.expander
                          .expand(files, titles, descriptions, types);
                  // The built playlist is only a candidate; it is published only if no cancel is
                  // seen afterwards.
                  playlistExpanded = playlistExpander.build();
                }
              }
            }
          }
          // Checked after build, so a cancel during addTracks or build wins over a built playlist.
          if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, originalPlaylistId);
          } else if (playlistExpanded != null) {
            // EXPANDED is set before AudioService and the receivers are told.
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, which loadedPlaylist also becomes below.
            AudioService.onPlaylistExpanded(playlistExpanded);
            if (playlistExpanded != null) {
              // The EXPANDED broadcast carries only the playlist id, with no filename.
              Intent bIntent = new Intent();
              bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              bIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlistExpanded;
              bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
              this.broadcastManager.sendBroadcast(bIntent);
            }
            // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
            // SAVED or ERROR_SAVING.
            if (save) {
              this.savePlaylist(playlistExpanded, filename);
            }
          } else {
            // Reached when nothing was built; then nothing is saved.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, originalPlaylistId);
          }
        } else {
          // Expansion cannot start until setLoadedPlaylist or a successful LOAD has set a
          // playlist.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again for valid input, or ERROR_SAVING otherwise.
        this.setStatus(PlaylistStatus.SAVING);
        // Saves loadedPlaylist, which stays null until a LOAD, an EXPAND or setLoadedPlaylist sets
        // it; with none set, the save ends in ERROR_SAVING.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is done in onStartCommand().
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
   * intent is still being handled.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
                            final int startId) {
    // Only CANCEL is acted on here; every other action goes straight to the queue.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag stays set for the rest of this instance's life, so every later LOAD or EXPAND
        // it handles, including those already queued, ends as cancelled.
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // Stopping the service runs onDestroy, which also cancels a pending or running expansion.
        this.stopSelf();
      }
    }
    // CANCEL is still passed on and queued, and onHandleIntent then does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
