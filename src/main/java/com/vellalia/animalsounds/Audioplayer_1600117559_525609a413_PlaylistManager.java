/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a volatile field and also writes its enum name to private shared preferences, so the
 * static helpers can query it from other components without a service instance. The playlist
 * produced by a successful load or expand is kept in the static currentPlaylist, and later expand
 * and save requests work on it, so an expand or save only succeeds after a load has set it. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets the cancelled flag and
 * marks the active loader or expander; onDestroy does the same unless a save is running.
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

public class Audioplayer_1600117559_525609a413_PlaylistManager extends IntentService {

  /**
   * Name of actions this class can handle.
   */
  private static final String ACTION_PREFIX = "com.vellalia.animalsounds.Audioplayer_1600117559_525609a413.PlaylistManager.";
  /**
   * Outcome actions insert "broadcast." after the prefix, while request actions insert "action.",
   * so no broadcast action can equal a request action.
   */
  private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /**
   * Broadcast actions
   */
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

  /**
   * Name of the current status, sent with error and not-loaded broadcasts
   */
  private static final String EXTRA_STATUS = "com.vellalia.animalsounds.PlaylistManager.extra.STATUS";

  /**
   * ID string to look up playlist.
   */
  private static final String EXTRA_PLAYLIST_ID = "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Filename for load and save actions
   */
  private static final String EXTRA_FILENAME = "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME";

  /**
   * For loading, this is maximum age in milliseconds represented by a long integer for how
   * we consider a file still valid to load.
   * Note: Zero means don't check age.
   */
  private static final String EXTRA_MAX_AGE = "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Fallback maximum age when a load intent has no EXTRA_MAX_AGE: 24 * 60 * 60 * 1000 = 86400000.
   */
  private static final long ONE_DAY_IN_MILLISECS = 86400000L;

  /**
   * Resource indirection IDs for expand action.
   */
  private static final String EXTRA_FILES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Save after expanding
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Key under which putStatus writes the status name and from which readStatus reads it back.
   */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Assigned in onCreate; every broadcast in this class goes through it, so none can be sent
   * before onCreate has run.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // The currently loaded/saved playlist
  private static Playlist currentPlaylist;

  /**
   * Set only by onStartCommand for a cancel intent and never cleared here; the load and expand
   * branches check it on the worker thread.
   */
  private volatile boolean cancelled;

  /**
   * Holds the loader of the latest load or save and stays set after it finishes, so cancel and
   * onDestroy can reach it from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Holds the expander of the latest expand, read by cancel and onDestroy on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;

  public Audioplayer_1600117559_525609a413_PlaylistManager() {
    // The string is passed to IntentService as the name of its worker thread.
    super("Audioplayer_1600117559_525609a413_PlaylistManager");
  }

  /**
   * Create an intent to load a new playlist.
   * @param context Context
   * @param filename Filename to load
   * @return Intent
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600117559_525609a413_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
    // whatever its timestamp.
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  /**
   * Loads a playlist from file. If it cannot be loaded, then it returns null.
   * @param filename Filename to load
   * @param maxAgeInMillisecs Maximum age
   * @return Playlist that was loaded
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeInMillisecs) {
    // Returns null when the file is stale, missing or unreadable, or when the loader fails or is
    // cancelled. Only a successful parse sets FRESH and notifies AudioService. A cancel leaves the
    // status unchanged, and a failure without an exception sets ERROR_LOADING.
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Do Load
        final long currentTimeInMillisecs = System.currentTimeMillis();
        // The reference time is read just before this call, so time spent loading does not count
        // toward the file's age.
        loader.load(this, filename);
        if (!loader.hasFailed()) {
          if (!loader.isCancelled()) {
            final long playlistTimeInMillisecs = loader.timestamp;
            final long deltaTimeInMillisecs = currentTimeInMillisecs - playlistTimeInMillisecs;
            // Stale only when a positive max age is given and the timestamp is either in the
            // future or too old. Example: max age 86400000, now 100000000, timestamp 10000000
            // gives a delta of 90000000, which is over the limit, so STALE; a timestamp of
            // 120000000 gives a negative delta, also STALE.
            final boolean fileStale = ((maxAgeInMillisecs > 0) &&
                    (deltaTimeInMillisecs < 0 || deltaTimeInMillisecs > maxAgeInMillisecs));

            if (!fileStale) {
              playlist = loader.readPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService hears of the playlist before onHandleIntent stores it in
              // currentPlaylist and sends the loaded broadcast.
              AudioService.onPlaylistLoaded(playlist);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // Caught ahead of IOException, its superclass, so a missing file gets NOT_FOUND rather
        // than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Read the last status from shared preferences.
   * @param context Context
   * @return Current playlist status
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name must match the one in putStatus, or status written by the service
    // would not be seen here.
    final SharedPreferences preferences = context.getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600117559_525609a413.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      // With no stored key the result stays UNKNOWN; otherwise valueOf maps back the name that
      // putStatus wrote with name().
      if (preferences.contains(PREF_STATUS)) {
        final String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }

  /**
   * Get the prefix to attach to all actions handled by this class.
   * @return String, action prefix
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Set the currently loaded active playlist.
   * @param currentPlaylist Playlist
   */
  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    // Static, so the playlist set here is what the next expand or save uses, in whichever service
    // instance handles it.
    Audioplayer_1600117559_525609a413_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Save playlist to a file.
   *
   * @param playlist Playlist to save
   * @param filename Filename to save to
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // Starts as ERROR_SAVING so that a null playlist, a null or empty filename or an IOException
    // all fall through to the error status and broadcast at the end.
    PlaylistStatus saveStatus = PlaylistStatus.ERROR_SAVING;
    if (playlist != null && filename != null && !"".equals(filename)) {
      // SAVING makes onDestroy leave this loader alone while it writes.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          saveStatus = PlaylistStatus.SAVED;
          setStatus(saveStatus);
          broadcastSaved(filename);
          // Returning here skips the error status and broadcast that follow.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
    }
    setStatus(saveStatus);
    broadcastError(filename, null);
  }

  /**
   * Set preference for most recent status, and save in memory.
   * @param status Playlist status
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is set before anything is broadcast, because broadcastError and the not-loaded
    // intent read it for their status extra.
    this.status = status;
    putStatus(PREF_STATUS, status);
  }

  /**
   * Post File Saved broadcast.
   * @param filename Filename that was saved to.
   */
  private void broadcastSaved(final String filename) {
    final Intent intentSaved = new Intent();
    intentSaved.setAction(ACTION_PLAYLIST_SAVED);
    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
    intentSaved.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intentSaved);
  }

  private void putStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences preferences = getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600117559_525609a413.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored by the time setStatus returns and a
        // later readStatus sees it.
        editor.commit();
      }
    }
  }

  /**
   * Post Error broadcast
   * @param filename Filename attempting to load from or save to
   * @param playlistId Playlist ID string
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status was set last, so callers set the failure status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Get currently loaded playlist.
   *
   * @return Currently loaded playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the stored status rather than the field, so they need only a context and
   * still answer after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before onHandleIntent runs, since every branch there ends in a broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is never interrupted; only a load's loader is marked cancelled when the
    // service is destroyed.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        // An expander still pending or running is cancelled whatever the status.
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true for
        // the whole request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is absent; createLoadIntent always puts
        // 0.
        final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_IN_MILLISECS);
        Playlist playlist = null;
        // A null or empty filename skips loading and ends as ERROR_LOADING with an error
        // broadcast.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeInMillisecs);
          // A cancel request, a cancelled loader or a cancelled expander all end as
          // CANCELLED_LOADING with an error broadcast.
          if (!cancelled) {
            if (loader == null || !loader.isCancelled()) {
              if (expander == null || !expander.isCancelled()) {
                // A null playlist here means the load was stale, missing or failed, and the
                // not-loaded broadcast carries the status loadPlaylist left, such as STALE or
                // NOT_FOUND.
                if (playlist != null) {
                  if (playlist != null) {
                    final Intent intentLoaded = new Intent();
                    intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load, so after a failed load,
                    // later expand and save requests still use the earlier playlist.
                    currentPlaylist = playlist;
                    intentLoaded.putExtra(EXTRA_FILENAME, filename);
                    intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentLoaded);
                  }
                } else {
                  final Intent intentNotLoaded = new Intent();
                  intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                  intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                  intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(intentNotLoaded);
                }
              } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
              }
            } else {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Stored first, so isExpanding and the related helpers report true for the whole request.
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // Each resource ID defaults to 0 when its extra is missing.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);

          boolean saveAfterExpanding = false;

          // Saving is requested only when the flag is true and the filename is not the empty
          // string.
          if (!"".equals(filename)) {
            if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
              saveAfterExpanding = true;
            }
          }

          Playlist finalPlaylist = null;

          if (!cancelled) {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The expander starts from the current playlist's id and name, copies its
                // description, category, author and tracks, then expands them with the four string
                // arrays before build creates the new playlist.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.description = playlist.description;
                  expander.category = playlist.category;
                  expander.author = playlist.author;
                  expander.tracks = playlist.tracks;
                  finalPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            // Returning stops the checks below from running with a null finalPlaylist, which would
            // send a second error broadcast.
            return;
          }
          // A cancel during expansion wins over a built result: the result is dropped and
          // currentPlaylist keeps the playlist as it was before the request.
          if (expander != null && expander.isCancelled()) {
            finalPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (finalPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before currentPlaylist is replaced and
            // before the expanded broadcast is sent.
            AudioService.onPlaylistExpanded(finalPlaylist);

            if (finalPlaylist != null) {
              final Intent intentExpanded = new Intent();
              intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
              intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = finalPlaylist;
              intentExpanded.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
              broadcastManager.sendBroadcast(intentExpanded);
            }
            if (saveAfterExpanding) {
              // The save runs after the expanded broadcast, so listeners get EXPANDED first and
              // then SAVED or an error for the same filename.
              savePlaylist(finalPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no playlist loaded, savePlaylist ends in ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Runs on the main thread as the intent arrives, so a load or expand already running on
        // the worker thread can see the flag.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which checks the loader and expander again.
        this.stopSelf();
      }
    }
    // super queues every intent for onHandleIntent, a cancel intent included.
    return super.onStartCommand(intent, flags, startId);
  }

}
