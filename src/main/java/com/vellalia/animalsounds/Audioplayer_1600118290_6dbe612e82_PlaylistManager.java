package com.vellalia.animalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.vellalia.animalsounds.Playlist.PlaylistExpander;
import com.vellalia.animalsounds.Playlist.PlaylistLoader;
import com.vellalia.animalsounds.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages a playlist. A playlist can be loaded, expanded, and saved. For its duration, its status is continuously updated in the
 * shared preferences. When the job is done, the service sends a broadcast message back to the application context.
 * 
 */
public class Audioplayer_1600118290_6dbe612e82_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix. The preferences file name is
     * derived from it too, so changing it orphans any status that is already persisted.
     */
    private static final String	PACKAGE_PREFIX							= "com.vellalia.animalsounds.Audioplayer_1600118290_6dbe612e82.PlaylistManager.";
    public static final String	ACTION_LOAD							= PACKAGE_PREFIX + "action.LOAD";
    public static final String	ACTION_EXPAND							= PACKAGE_PREFIX + "action.EXPAND";
    public static final String	ACTION_SAVE								= PACKAGE_PREFIX + "action.SAVE";
    public static final String	ACTION_CANCEL							= PACKAGE_PREFIX + "action.CANCEL";
    public static final String	BROADCAST_ACTION_LOADED				= PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String	BROADCAST_ACTION_NOT_LOADED			= PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String	BROADCAST_ACTION_SAVED					= PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String	BROADCAST_ACTION_ERROR					= PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String	BROADCAST_ACTION_EXPANDED				= PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String	EXTRA_FILENAME							= "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME";
    public static final String	EXTRA_PLAYLIST_ID							= "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String	EXTRA_FILES_RES_ID					= "com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String	EXTRA_TITLES_RES_ID					= "com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String	EXTRA_DESCRIPTIONS_RES_ID			= "com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String	EXTRA_TRACK_TYPES_RES_ID			= "com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String	EXTRA_MAX_AGE_MILLISECS				= "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String	EXTRA_STATUS							= "com.vellalia.animalsounds.PlaylistManager.extra.STATUS";
    public static final String	EXTRA_SAVE_AFTER_EXPANDING			= "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Drops the trailing dot from the prefix, e.g. "...PlaylistManager." becomes
     * "...PlaylistManager", and uses that as the preferences file name.
     */
    private static final String	PREFERENCES_NAME_PLAYLIST_MANAGER	= PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    private static final String	PERSISTENCE_KEY_STATUS				= "STATUS";

    /**
     * Static so the playlist outlives each service instance; IntentService stops itself when its
     * queue empties, and later EXPAND and SAVE intents read this field.
     */
    private static Playlist								loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * assigns these fields on the worker thread.
     */
    private volatile PlaylistLoader						playlistStore;
    private volatile PlaylistExpander					playlistExpander;
    /**
     * Set only by ACTION_CANCEL and never cleared on this instance, so any LOAD or EXPAND it
     * handles afterwards is reported as cancelled.
     */
    private volatile boolean								cancelled;

    private LocalBroadcastManager					broadcastManager;
    /**
     * In-memory copy of the status; setStatus also persists it so getStatus can read it without a
     * reference to the service.
     */
    private volatile PlaylistStatus							status									= PlaylistStatus.UNKNOWN;

    public Audioplayer_1600118290_6dbe612e82_PlaylistManager() {
        super("Audioplayer_1600118290_6dbe612e82_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist by playlist XML file name.
     * 
     * @param aContext
     *            Application context
     * @param aPlaylistFileName
     *            The playlist file name
     * @return an intent to load the playlist
     */
    static Intent createLoadIntent(Context aContext, String aPlaylistFileName) {
        Intent lIntent = new Intent(ACTION_LOAD, null, aContext, Audioplayer_1600118290_6dbe612e82_PlaylistManager.class);
        lIntent.putExtra(EXTRA_FILENAME, aPlaylistFileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved file is accepted
        // however old it is.
        lIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return lIntent;
    }

    /**
     * Loads a saved playlist.
     * 
     * @param aPlaylistFileName
     *            The playlist XML file name
     * @param aMaxAge
     *            The maximum age of the file in milliseconds
     * @return The playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String aPlaylistFileName, long aMaxAge) {
        // Returns null without changing the status when the loader reports cancelled, leaving
        // the caller to set CANCELLED_LOADING; a failed loader gives ERROR_LOADING.
        Playlist playlist = null;
        playlistStore = new PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // its age.
                long systemTime = System.currentTimeMillis();
                playlistStore.load(this, aPlaylistFileName);
                // The loader must not be cancelled or in error.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long fileAge = systemTime - playlistStore.timestamp;
                    // A max age of 0 or less accepts any file. Otherwise the age must lie in [0,
                    // aMaxAge], and a future timestamp counts as stale. E.g. max 86400000 with a
                    // file saved 90000000 ms ago gives STALE and null.
                    if (aMaxAge <= 0 || (fileAge >= 0 && fileAge <= aMaxAge)) {
                        playlist = playlistStore.readPlaylist(this);

                        // FRESH is persisted before the audio service is handed the playlist.
                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current status of the playlist manager.
     * 
     * @param aContextWrapper
     *            Activity or application context, necessary to access the persistent storage for the playlist manager
     * @return The current status
     */
    static PlaylistStatus getStatus(ContextWrapper aContextWrapper) {
        // UNKNOWN is returned while nothing has been persisted yet.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences lPreferences = aContextWrapper.getSharedPreferences(PREFERENCES_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (lPreferences != null && lPreferences.contains(PERSISTENCE_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text no longer names a
            // PlaylistStatus constant, e.g. after a constant is renamed.
            s = PlaylistStatus.valueOf(lPreferences.getString(PERSISTENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }


    /**
     * Remembers a loaded playlist(used by other services to obtain reference to loaded playlist).
     * 
     * @param aPlaylist
     *            The loaded playlist to remember
     */
    static void setLoadedPlaylist(Playlist aPlaylist) {
        // Writes the same static field that a successful LOAD or EXPAND replaces, so the last
        // writer wins.
        loadedPlaylist = aPlaylist;
    }

    /**
     * Saves the playlist.
     * 
     * @param aPlaylist
     *            The playlist to save
     * @param aFileName
     *            The file name to save it to
     */
    private void savePlaylist(Playlist aPlaylist, String aFileName) {
        // cancel in case of inconsistent or missing parameters
        if (aPlaylist == null || aFileName == null || "".equals(aFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFileName, null);
            return;
        }
        // create loader and cancel in case of error
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new PlaylistLoader(aPlaylist);
        if (playlistStore == null) {
            return;
        }
        // save and broadcast result
        try {
            playlistStore.save(this, aFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(aFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFileName, null);
        }
    }

    /**
     * Changes the current status of the playlist manager, also changing the persistent status.
     * 
     * @param aStatus
     *            The new status
     */
    private void setStatus(PlaylistStatus aStatus) {
        // Callers set the status before broadcasting, because broadcastError and the NOT_LOADED
        // message read this field, and receivers may call getStatus.
        status = aStatus;
        persistStatus(PERSISTENCE_KEY_STATUS, status);
    }

    /**
     * Broadcasts a message that a filename has been saved.
     * 
     * @param aFileName
     *            File name that was saved
     */
    private void broadcastSaved(String aFileName) {
        Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_ACTION_SAVED);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra(EXTRA_FILENAME, aFileName);
        broadcastManager.sendBroadcast(lIntent);
    }

    /**
     * Persists a key value pair
     * 
     * @param aKey
     *            Key
     * @param aValue
     *            Value
     */
    private void persistStatus(String aKey, PlaylistStatus aValue) {
        SharedPreferences lPreferences = getSharedPreferences(PREFERENCES_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (lPreferences != null) {
            SharedPreferences.Editor lEditor = lPreferences.edit();
            if (lEditor != null) {
                lEditor.putString(aKey, aValue.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows it.
                lEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error condition.
     * 
     * @param aFileName
     *            File name
     * @param aPlaylistId
     *            Playlist ID
     */
    private void broadcastError(String aFileName, String aPlaylistId) {
        Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_ACTION_ERROR);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so setStatus must come before this call.
        lIntent.putExtra(EXTRA_STATUS, status.name());
        if (aFileName != null) {
            lIntent.putExtra(EXTRA_FILENAME, aFileName);
        }
        if (aPlaylistId != null) {
            lIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        broadcastManager.sendBroadcast(lIntent);
    }

    /**
     * Gets the playlist that has been loaded and is remembered by the playlist manager.
     * 
     * @return The current playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Indicates whether the playlist is currently expanding.
     * 
     * @param aContextWrapper
     *            Context wrapper
     * @return Whether the playlist is currently expanding
     */
    static boolean isExpanding(ContextWrapper aContextWrapper) {
        return getStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the playlist is currently loading or expanding.
     * 
     * @param aContextWrapper
     *            Context wrapper
     * @return Whether the playlist is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
        PlaylistStatus s = getStatus(aContextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the playlist is currently saving or expanding.
     * 
     * @param aContextWrapper
     *            Context wrapper
     * @return Whether the playlist is currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
        PlaylistStatus s = getStatus(aContextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast is sent from onHandleIntent, which only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so an in-progress save can finish even when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent aIntent) {
        // Intents are handled one at a time on the worker thread, and a null intent is ignored.
        if (aIntent != null) {
            //////////////////////////////////////////////////////////////////////////////////
            //////////////////////////////////////////////////////////////////////////////////
            // LOAD
            //////////////////////////////////////////////////////////////////////////////////
            //////////////////////////////////////////////////////////////////////////////////
            String lAction = aIntent.getAction();
            if (ACTION_LOAD.equals(lAction)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                // initialize parameters
                String lPlaylistFileName = aIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // always passes 0 instead.
                long lMaxFileAge = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (lPlaylistFileName == null || "".equals(lPlaylistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lPlaylistFileName, null);
                    return;
                }
                // load playlist
                Playlist lPlaylist = loadPlaylist(lPlaylistFileName, lMaxFileAge);
                // check loading not cancelled
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    // playlists loaded just before loading was cancelled are not considered
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(lPlaylistFileName, null);
                    return;
                }
                // broadcast result of loading
                if (lPlaylist != null) {
                    if (lPlaylist != null) {
                        // prepare broadcast message
                        Intent lIntent = new Intent();
                        lIntent.setAction(BROADCAST_ACTION_LOADED);
                        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // remember last loaded playlist
                        loadedPlaylist = lPlaylist;
                        // build broadcast message
                        lIntent.putExtra(EXTRA_FILENAME, lPlaylistFileName);
                        lIntent.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
                        // broadcast message
                        broadcastManager.sendBroadcast(lIntent);
                    }
                    //////////////////////////////////////////////////////////////////////////////////
                    //////////////////////////////////////////////////////////////////////////////////
                    // ERROR LOADING
                    //////////////////////////////////////////////////////////////////////////////////
                    //////////////////////////////////////////////////////////////////////////////////
                } else {
                    // prepare broadcast message
                    Intent lIntent = new Intent();
                    lIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                    lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // build broadcast message
                    lIntent.putExtra(EXTRA_STATUS, status.name());
                    lIntent.putExtra(EXTRA_FILENAME, lPlaylistFileName);
                    // broadcast message
                    broadcastManager.sendBroadcast(lIntent);
                }
                //////////////////////////////////////////////////////////////////////////////////
                //////////////////////////////////////////////////////////////////////////////////
                // EXPAND
                //////////////////////////////////////////////////////////////////////////////////
                //////////////////////////////////////////////////////////////////////////////////
            } else if (ACTION_EXPAND.equals(lAction)) {
                Playlist pl = null;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist left by an earlier LOAD or by setLoadedPlaylist, because
                // it reads only the static field.
                Playlist lPlaylist = loadedPlaylist;
                // nothing to expand without a loaded playlist
                if (lPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String lPlaylistId = lPlaylist.id;
                // initialize parameters
                int filesResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracktypesResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = aIntent.getStringExtra(EXTRA_FILENAME);
                // Only an empty file name turns saving off. A missing file name still saves if
                // requested, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false : aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // check expansion not cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylist.id);
                    return;
                } else {
                    // only expand the playlist if one has been loaded
                    if (lPlaylist != null) {
                        // get application resources
                        Resources appResources = this.getResources();
                        if (appResources != null) {
                            // initialize expander and cancel in case of error
                            playlistExpander = new PlaylistExpander(lPlaylist.id,
                                    lPlaylist.name);
                            if (playlistExpander != null) {
                                // read arrays of resources
                                String[] filesArr = appResources.getStringArray(filesResId);
                                String[] titlesArr = appResources.getStringArray(titlesResId);
                                String[] descriptionsArr = appResources.getStringArray(descrResId);
                                String[] trackTypesArr = appResources.getStringArray(tracktypesResId);
                                // pass bundle attributes to expander
                                playlistExpander.author = lPlaylist.author;
                                playlistExpander.category = lPlaylist.category;
                                playlistExpander.description = lPlaylist.description;
                                playlistExpander.version = lPlaylist.version;
                                // expand the playlist
                                pl = playlistExpander.expand(
                                        filesArr, titlesArr, descriptionsArr, trackTypesArr).build();

                            }
                        }
                    }
                }
                // check expansion not cancelled
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // playlists expanded just before expansion was cancelled are not considered
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylistId);
                    return;
                }
                // broadcast result of expansion
                if (pl != null) {
                    // update status to expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // hand the expanded playlist to the audio service
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null) {
                        // prepare broadcast message
                        Intent lIntent = new Intent();
                        lIntent.setAction(BROADCAST_ACTION_EXPANDED);
                        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // remember last loaded playlist
                        loadedPlaylist = pl;
                        // build broadcast message
                        lIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        // broadcast message
                        broadcastManager.sendBroadcast(lIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lPlaylistId);
                }
                //////////////////////////////////////////////////////////////////////////////////
                //////////////////////////////////////////////////////////////////////////////////
                // SAVE
                //////////////////////////////////////////////////////////////////////////////////
                //////////////////////////////////////////////////////////////////////////////////
            } else if (ACTION_SAVE.equals(lAction)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static loadedPlaylist; a null playlist or a null or empty file name
                // gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, aIntent.getStringExtra(EXTRA_FILENAME));
                //////////////////////////////////////////////////////////////////////////////////
                //////////////////////////////////////////////////////////////////////////////////
                // CANCEL
                //////////////////////////////////////////////////////////////////////////////////
                //////////////////////////////////////////////////////////////////////////////////
            } else if (ACTION_CANCEL.equals(lAction)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        // Cancel is handled here on the main thread, because onHandleIntent takes intents in order
        // and would only see it after the running job had finished.
        if (aIntent != null && ACTION_CANCEL.equals(aIntent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even with intents still queued;
            // onDestroy then cancels any pending or running loader or expander.
            stopSelf();
        }
        // The cancel intent is still queued through super, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(aIntent, flags, startId);
    }
}
