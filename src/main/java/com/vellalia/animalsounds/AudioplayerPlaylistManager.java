package com.vellalia.animalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages asynchronous playlist operations on a background thread, namely,
 * loading, expanding and saving playlists. Results are reported through local
 * broadcasts, and the most recent status is kept in shared preferences.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Action to create an intent that loads a playlist.
     */
    private static final String ACTION_LOAD =
        "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.action.LOAD";

    /**
     * Intent action to expand a playlist. The playlist to expand is the
     * current playlist, set with {@link #setCurrentPlaylist(Playlist)}. The
     * resources used to expand it are supplied by the caller in intent extras.
     */
    private static final String ACTION_EXPAND =
        "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.action.EXPAND";

    /**
     * Intent action to save the current playlist under the filename given in
     * the EXTRA_FILENAME extra.
     */
    private static final String ACTION_SAVE =
        "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.action.SAVE";

    /**
     * Intent to cancel any running loading or expanding operation.
     */
    private static final String ACTION_CANCEL =
        "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.action.CANCEL";

    /**
     * Intent broadcast action to indicate that a playlist was loaded
     * successfully.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Intent broadcast action to indicate that a playlist was expanded
     * successfully. This action follows an ACTION_EXPAND intent. If saving
     * after expanding was requested, you will receive an additional
     * BROADCAST_PLAYLIST_SAVED action on success, or an additional
     * BROADCAST_ERROR action otherwise.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent broadcast action to indicate that a playlist was saved
     * successfully.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Intent broadcast action to indicate that a playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent broadcast action to indicate that an error occurred during a
     * load, save, or expand operation. This broadcast is accompanied by the
     * EXTRA_STATUS string extra.
     */
    public static final String BROADCAST_ERROR =
            "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra that represents the name of the playlist file to load or
     * save. It is also included in the broadcasts that concern a file.
     */
    public static final String EXTRA_FILENAME =
            "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra that represents the string array resource ID of the files
     * used to expand a playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
           "com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra that represents the string array resource ID of the titles
     * used to expand a playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra that represents the string array resource ID of the
     * descriptions used to expand a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra that represents the string array resource ID of the track
     * types used to expand a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra that represents the ID of the current playlist. */
    public static final String EXTRA_PLAYLIST_ID =
            "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra that carries the name of the current status. */
    public static final String EXTRA_STATUS =
            "com.vellalia.animalsounds.PlaylistManager.extra.STATUS";

    /**
     * Intent extra boolean that can be used to save the playlist after
     * expanding. Saving only happens if the EXTRA_FILENAME extra is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * If the caller passes an extra with this key, this value represents the
     * maximum age of a saved playlist file. If the file is older than this
     * time when you call a load operation, the file will not be loaded. A
     * value of 0 disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The manager logs its status using the key/value pair STATUS/status.name
     * in shared preferences.
     *
     */
    private static final String STATUS =
            "STATUS";

    /**
     * The playlist that the load, expand and save operations act on.
     */
    private static Playlist currentPlaylist;

    /**
     * The status of the playlist.
     */
    private volatile PlaylistStatus status;

    /**
     * Broadcast manager. Since we are loading and saving on a background
     * thread, we exclusively use local broadcasts to report results.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set to true if the user cancels the operation. The onHandleIntent
     * method checks this flag and reports a cancelled load or expand
     * operation.
     */
    private volatile boolean cancelled;

    /**
     * The load task, kept to allow subsequent cancellation. It is also used
     * to save playlists.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * The expand task. This field is only valid when the manager is expanding
     * playlist tracks.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Returns a loading intent. In order to load a new playlist, the caller
     * must set an appropriate intent extra to identify the playlist to load.
     *
     * @param packageContext the calling context, needed to construct an Intent.
     * @param filename extra key indicating the file to load
     * @return an intent.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                packageContext, AudioplayerPlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so intents built here load a file of any
        // age. The one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates the service with its worker thread name.
     */
    public AudioplayerPlaylistManager() {
        // Names the worker thread on which onHandleIntent runs queued intents one at a time, in
        // arrival order.
        super("Audioplayer_1600117594_1d753309c6_PlaylistManager");
        // Stays UNKNOWN until the first operation sets a status, so an error broadcast sent before
        // then carries UNKNOWN.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Loads a playlist by using a loader.
     * @param filename the file to load.
     * @param maxAgeMillisecs the age to load. If the file is older than this
     *                        age, it is not loaded.
     * @return the playlist, or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        // Kept in a field so a cancel handled on the main thread, in onStartCommand or onDestroy,
        // can mark this loader cancelled.
        this.loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return null;
        }
        try {
            // Taken before loading starts, so the file age is measured up to when the load began,
            // not when it ended.
            long startTime = System.currentTimeMillis();
            loadTask.load(this, filename);

            // If the loader was cancelled or failed without throwing an
            // exception, we don't attempt to read the newPlaylist.
            if (loadTask.isCancelled() || loadTask.hasFailed()) {
                if (loadTask.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with maxAgeMillisecs 86400000 (24 × 60 × 60 × 1000, one day), a file saved
            // 90000000 ms before startTime is stale. A negative age, meaning a load date later
            // than startTime, is also treated as stale.
            long fileAge = startTime - loadTask.timestamp;
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                // file is stale. We need to use a new one.
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is stored before AudioService is told, so a status read from there already
            // shows the finished load.
            newPlaylist = loadTask.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException fnfe) {
            // Not logged. The null return makes onHandleIntent send PLAYLIST_NOT_LOADED carrying
            // NOT_FOUND.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null on every failure path. The caller tells the cases apart only through the stored
        // status.
        return newPlaylist;
    }

    /**
     * Returns status from shared preferences.
     *
     * @param packageContext the context used to read the preferences.
     * @return the last stored status, or UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper packageContext) {
        // This preference file name must stay the same as the one in putStatus, or stored statuses
        // are not found.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                packageContext.getSharedPreferences(
                        "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                final String defaultStatus = PlaylistStatus.UNKNOWN.name();
                final String strStatus = sharedPreferences.getString(STATUS, defaultStatus);
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a current constant, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }

    /**
     * Returns a prefix for actions and broadcasts, suitable for completing
     * statements like action.LOAD, action.EXPAND and so forth.
     *
     * @return the prefix of the actions and broadcasts
     */
    public static String getActionPrefix() {
        return "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager.";
    }

    /**
     * Call this method once to set the current playlist. It is not intended to
     * be set to null. It should only be supplied with the expanded raw
     * playlist.
     *
     * @param newPlaylist a valid playlist.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        // Also replaced by broadcastPlaylistLoaded and broadcastPlaylistExpanded. The field is
        // static, so it is shared by every service instance in the process.
        currentPlaylist = newPlaylist;
    }

    /**
     * Handles the load, expand and save actions.
     *
     * @param intent the intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any check, so status readers see LOADING while this intent is
                // processed.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty name is rejected before a loader is created. broadcastError adds
                // the filename extra only when it is not null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Runs synchronously on the worker thread, so a cancel that arrives meanwhile is
                // noticed only after it returns.
                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A playlist that loaded successfully is still discarded if a cancel arrived while
                // it loaded. expandTask may be one left over from an earlier expand on this
                // instance.
                if (this.cancelled || (loadTask != null && loadTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // On null, the status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                if(newPlaylist != null) {
                    this.broadcastPlaylistLoaded(newPlaylist, filename);
                } else {
                    this.broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                // just lock in on local variables.
                Playlist rawPlaylist = currentPlaylist;

                // We must never proceed without a current playlist.
                if (rawPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Error broadcasts below use this raw playlist ID. The expanded broadcast carries
                // the expanded playlist's ID instead.
                String playlistId = rawPlaylist.id;
                // A missing extra leaves 0, which is never a valid resource ID. getStringArray
                // below then throws Resources.NotFoundException, which is not caught here, so all
                // four IDs must be supplied.
                int filesResourceId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);

                int titlesResourceId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);

                int descriptionsResourceId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResourceId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);

                // A null filename passes the empty-string test below. savePlaylist then rejects it
                // with ERROR_SAVING and an error broadcast.
                String saveFileName = intent.getStringExtra(
                    EXTRA_FILENAME);

                // Saving requires a filename that is not empty.
                boolean saveAfterExpand = !"".equals(saveFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // Checked before any resources are read, so a cancel that arrived before this
                // intent skips the expansion.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, rawPlaylist.id);
                    return;
                } else if (rawPlaylist != null) {

                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field before the arrays are read, so onStartCommand and
                        // onDestroy can cancel a running expansion.
                        expandTask = new Playlist.PlaylistExpander(rawPlaylist.id,
                                rawPlaylist.name);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(
                                    filesResourceId);
                            String[] titles = resources.getStringArray(
                                    titlesResourceId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypesResourceId);
                            // The description, category, author and version settings are copied
                            // from the raw playlist so the expanded playlist keeps them.
                            Playlist.PlaylistExpander expander = expandTask;
                            expander.description = rawPlaylist.description;
                            expander.category = rawPlaylist.category;
                            expander.author = rawPlaylist.author;
                            expander.version = rawPlaylist.version;
                            expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins over a result: the status is CANCELLED_EXPANDING even
                // if a playlist was built.
                if (expandTask == null || !expandTask.isCancelled()) {
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. The next call makes it current
                        // before broadcasting it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        this.broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs after the expanded broadcast, so PLAYLIST_SAVED or ERROR
                        // always arrives second.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled. With none set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancelled Boolean value is set from onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before the queued
     * intents are processed.
     *
     * @param intent the intent to process.
     * @param flags additional data about the start request.
     * @param startId an identifier of this start request.
     * @return operating method, as needed for the onStartCommand method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a cancel takes effect while an
        // earlier intent is still being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loadTask != null) {
                    // The loader is cancelled by setting its state directly.
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // onDestroy then cancels any task that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The following method is called when the service is destroyed. If there
     * are any outstanding operations - loading or expanding - they will be
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // loadTask also performs saves, so it is left alone while saving to avoid cutting a save
        // short.
        if (this.status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets up the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast helper uses it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Saves the playlist in the background. If the save process failed, an
     * error is broadcast, specifying the current status. Otherwise, if the save
     * succeeded, a PLAYLIST_SAVED broadcast is sent.
     * @param newPlaylist the playlist to save.
     * @param filename the filename, provided by the caller. A null or empty
     *                 filename is an error.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if (newPlaylist == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader kept from a load. The field now holds the saver, which onDestroy
        // spares while the status is SAVING.
        this.loadTask = new Playlist.PlaylistLoader(newPlaylist);
        if (loadTask == null) {
            return;
        }
        try {
            // Runs synchronously. SAVED is stored and broadcast only if it returns without an
            // IOException.
            loadTask.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /** Sets the status of the current playlist operation. */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first for this instance's broadcasts, then persisted for the static
        // status queries.
        this.status = newStatus;
        this.putStatus(STATUS, newStatus);
    }

    /**
     * Broadcasts PLAYLIST_SAVED intent.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts a key-value pair into the state.
     * @param key the key to insert
     * @param value the new value to set. Is stored by its name.
     */
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.vellalia.animalsounds.Audioplayer_1600117594_1d753309c6.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a getStatus call made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the error, indicating the most recent status. Note that if the
     * status is currently UNKNOWN, the user should ignore the error value.
     *
     * @param filename the filename (only exists when receiving LOAD and SAVE
     *                 errors)
     * @param playlistId the playlist id (only exists when receiving EXPAND
     *                   errors.)
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the playlist-loaded message, including the playlist's ID.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before the broadcast, so receivers that call getCurrentPlaylist get
            // this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast the playlist-expanded message, including the playlist's ID.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before the broadcast, as in broadcastPlaylistLoaded.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast the playlist-not-loaded message, including the current status
     * and the filename.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Provides access to the current playlist, for this process.
     *
     * @return the playlist or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if playlist is expanding.
     *
     * @param packageContext the context to use to determine expanding status.
     * @return true if the status is expanding.
     */
    static boolean isExpanding(ContextWrapper packageContext) {
        // Reads the stored status, so this reflects the last recorded operation, not whether the
        // service is running.
        return getStatus(packageContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if playlist is loading or expanding.
     *
     * @param packageContext the context to use to determine the status.
     * @return true if the status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
        PlaylistStatus status = getStatus(packageContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is saving or expanding.
     *
     * @param packageContext the context to use to check status.
     * @return true if currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper packageContext) {
        PlaylistStatus status = getStatus(packageContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
