/*
 * Runs playlist load, expand, save and cancel requests as queued background work. It reports each
 * outcome by local broadcast and stores a status in shared preferences, which other components
 * read through the static queries. onHandleIntent dispatches by action on the worker thread: load
 * and save go through a Playlist.PlaylistLoader, and expand builds a new playlist from four
 * string-array resources with a Playlist.PlaylistExpander. The static currentPlaylist is shared
 * state: expand and save read it, and a successful load or expand replaces it. Cancellation
 * happens in onStartCommand, which sets a flag and cancels the running loader or expander.
 */
package com.vellalia.animalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Playlist that expand and save work on. It is written by setCurrentPlaylist, broadcastLoaded
     * and a successful expand, and as a static field it outlives any one service instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Loader of the current load or save; volatile because onStartCommand and onDestroy mark it
     * CANCELLED on the main thread while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the current expand request, cancelled from the main thread in the same way as
     * the loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent in onStartCommand; load checks it after the loader returns, and
     * expand checks it before reading any resources.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Last status set in this instance, copied into the error and not-loaded broadcasts; getStatus
     * reads the stored copy in preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Max age 0 makes load accept a playlist of any age; an intent without this extra would get
     * the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context caller, final String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, caller, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String EXTRA_FILENAME = "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME";

    private static final String ACTION_LOAD = "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED = "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_SAVED =
        "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_ERROR = "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_STATUS = "com.vellalia.animalsounds.PlaylistManager.extra.STATUS";

    /**
     * Preference key under which setStatus stores the status enum name.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String PREFERENCES_NAME = "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager";

    public PlaylistManager() {
        super("Audioplayer_1600112396_fd1d3f860f_PlaylistManager");
    }

    /**
     * Reads the playlist file and ends with one broadcast: ERROR if anything was cancelled,
     * PLAYLIST_LOADED if a playlist was read, or PLAYLIST_NOT_LOADED carrying the status that
     * gives the reason.
     */
    private void load(final String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open sets no status here; a failure that is not a cancellation
                // sets ERROR_LOADING, which the not-loaded broadcast then carries.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // Age is the start time minus the stored timestamp: start 1,000 and stored 400
                    // give 600, which passes with maxAge 1,000 but is STALE with maxAge 500; a
                    // stored time in the future gives a negative age, which is STALE unless maxAge
                    // is 0 or less.
                    long playlistAge = timestamp - loader.timestamp;
                    if ((maxAge <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAge))) {
                        // only load playlist if it is within max age
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE); // age is outside required bounds
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                // A missing file gets NOT_FOUND rather than a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Cancellation overrides any status set above, even after a playlist was read and handed
        // to AudioService: CANCELLED_LOADING is stored and ERROR is broadcast instead of
        // PLAYLIST_LOADED.
        if ((cancelled) || ((loader != null) && loader.isCancelled()) || 
                ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }
        else if (playlist != null) {
            broadcastLoaded(filename, playlist);
        }
        else {
            // Reached for STALE, NOT_FOUND and ERROR_LOADING, so receivers learn the reason from
            // EXTRA_STATUS.
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Lets any component check progress without a reference to the service; returns UNKNOWN when
     * nothing is stored, and valueOf throws IllegalArgumentException for a stored name that is not
     * a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = caller.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            String statusName = preferences.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ constant in this class, both requests and broadcasts, but
     * not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager."; 
    }

    /**
     * Sets the playlist that a later expand or save request will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a playlist and a non-empty filename; if either is missing or writing throws
     * IOException, the status becomes ERROR_SAVING and ERROR is broadcast instead of
     * PLAYLIST_SAVED.
     */
    private void save(final Playlist toSave, final String filename) {
        boolean success = false;
        if ((toSave != null) && (filename != null) && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel that arrives now reaches this save's
            // loader.
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (! success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status used by broadcasts and the stored one read by getStatus in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes at once, so the status is stored before the broadcast that follows each
     * setStatus call.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared by load, save and expand failures; filename and playlist id are added only when
     * given, so receivers must allow either one to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * currentPlaylist is assigned before the send, so a receiver that calls getCurrentPlaylist
     * gets the loaded playlist.
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;	// assign loaded playlist to static field
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored value, so they reflect the last setStatus of any instance,
     * including one that has already stopped.
     */
    static boolean isExpanding(ContextWrapper caller) {
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any onHandleIntent, so every broadcast has a
        // manager; broadcasts stay within the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so its file write is not marked cancelled; a load that is
        // still pending or running is cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The IntentService worker thread handles intents one at a time; the status is stored
            // first, so callers polling getStatus see the work as started.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);  // default 24 hours
                // A missing or empty filename fails at once with ERROR_LOADING.
                if ((filename != null) && (! "".equals(filename))) { 
                    load(filename, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand = null, expanded = null;
                toExpand = getCurrentPlaylist();
                if (toExpand != null) {
                    final String pid = toExpand.id;
                    // Resource ids of the string arrays for files, titles, descriptions and track
                    // types, which are passed to the expander.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int dscsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With no filename extra this test still passes, and save then reports
                    // ERROR_SAVING because the filename is null.
                    boolean save = (! "".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier stops the request before any resources are
                    // read, reporting CANCELLED_EXPANDING with the source playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    }
                    else if (toExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the source id and name and is given the source's
                            // author, category, description and version.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] dscs = res.getStringArray(dscsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.author = toExpand.author;
                                expander.category = toExpand.category;
                                expander.description = toExpand.description;
                                expander.version = toExpand.version;
                                expanded = expander.expand(files, titles, dscs, types).build();
                            }
                        }
                    }
                    if ((expander != null) && (expander.isCancelled())) { // will be true if task cancelled
                        // Checked before the result, so a playlist built during a cancelled expand
                        // is dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist, which then replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {		// broadcast the expanded playlist
                            final Intent done = new Intent();
                            done.setAction(ACTION_PLAYLIST_EXPANDED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expanded;	// assign expanded playlist to static field
                            done.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(done);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            save(expanded, filename);
                        }
                    }
                    else {
                        // Reached when getResources returned null or the build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                }
                else {	// no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside save; the playlist saved is whatever
                // currentPlaylist holds when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                final Playlist toSave = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(toSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, the flag has already been set on the onStartCommand method
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect at once here instead of waiting behind the work on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) { 
            cancelled = true;	// set flag to cancel processing
            // direct cancellation of running tasks
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels a loader or expander
            // that is still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
