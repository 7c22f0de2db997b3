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
 * An {@link IntentService} subclass for handling playlist management.
 * It supports the following actions:
 * <ul>
 *     <li> LOAD.
 *     Loads a playlist from the data file given in the intent, unless the
 *     data is older than the maximum age given in the intent.
 *     </li>
 *     <li> EXPAND.
 *     Expands the current playlist with the tracks listed in the resource
 *     arrays given in the intent, and optionally saves it afterwards.
 *     </li>
 *     <li> SAVE.
 *     Saves the current playlist to the data file indicated in the intent.
 *     </li>
 *     <li> CANCEL.
 *     Cancels the loading or expanding in progress.
 *     </li>
 * </ul>
 * @see IntentService
 */


public class Audioplayer_1600118316_045217eee5_PlaylistManager extends IntentService {


    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile. Once set, it stays true for the rest of this service instance's
     * life, so every later LOAD or EXPAND handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;


    private LocalBroadcastManager broadcaster;


    /**
     * The current status of the Playlist that this service is managing.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader during LOAD and the writer during SAVE, because savePlaylist reuses this
     * field. onDestroy relies on the status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader loader;


    /**
     * Set only by EXPAND, and cancelled from the main thread by CANCEL or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;


    /**
     * currentPlaylist: A static reference to the current Playlist, updated each
     * time this IntentService loads or expands a playlist, before broadcasting
     * that such a playlist has been loaded or expanded, respectively.
     */
    private static Playlist currentPlaylist;



    
    public Audioplayer_1600118316_045217eee5_PlaylistManager() {
        super("Audioplayer_1600118316_045217eee5_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given data file,
     * whatever the age of its data.
     * @param context The context that starts this service.
     * @param filename The name of the data file.
     * @return The LOAD intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, since only positive limits are
        // applied. Without this extra, LOAD falls back to a one-day limit.
        Intent intent = new Intent("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1600118316_045217eee5_PlaylistManager.class);
        intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Gets the current Playlist's status as recorded in SharedPreferences.
     * @return The recorded status, or UNKNOWN if none was recorded.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status goes through SharedPreferences rather than the static field, so callers
        // outside the service can query it without a reference to the instance.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager"
                , Context.MODE_PRIVATE);
        PlaylistStatus result = status;
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            // Renaming a PlaylistStatus constant therefore breaks reads of values saved earlier.
            result = PlaylistStatus.valueOf(
                    preferences.getString(
                            "STATUS"
                            , status.name()
                    )
            );
        }
        return result;
    }
    
    /**
     * Same prefix as the action and broadcast strings used below.
     */
    public static String getPrefix() {
        return "com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /*
     * handle the SAVE action by saving the playlist in the filename indicated in the intent
     *
     * @param playlistToBeSaved The Playlist to be saved
     * @param filename The name of the file to be saved with the Playlist
     */
    private void savePlaylist(Playlist playlistToBeSaved, String filename) {
        boolean saveFailed = false;
        // A null or empty filename, or no playlist, goes straight to ERROR_SAVING without ever
        // passing through SAVING.
        if (playlistToBeSaved == null || filename == null || "".equals(filename)) {
            saveFailed = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces whatever reader was left in the field. From here until the write ends,
            // onDestroy sees the SAVING status and leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlistToBeSaved);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    saveFailed = true;
                }
            }
        }
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called when the service is first created.
     * Initializes the local broadcaster.
     * @see LocalBroadcastManager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Records the service's status and saves it in SharedPreferences.
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // Kept in memory for the broadcasts and in preferences for readStatus. Both must be
        // updated together.
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Broadcast a PLAYLIST_SAVED intent that includes the
     * name of the file where the playlist was saved.
     * @param filename The name of the file.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME"
                , filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Save the status's name under the given key
     * into this service's SharedPreferences file in
     * <code>Context.MODE_PRIVATE</code> mode.
     * @param key The preference key.
     * @param state The status to save.
     */
    private void persistStatus(String key, PlaylistStatus state) {
        SharedPreferences preferences = getSharedPreferences(
                "com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                // commit() writes synchronously, so a readStatus call made right after a status
                // change already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an ERROR intent that includes the current status and,
     * when given, the name of the file and the id of the playlist.
     * @param filename The name of the file, or null.
     * @param playlistId The id of the playlist, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Carries the status current at the moment of sending. Callers therefore set the error
        // status first and broadcast second.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.vellalia.animalsounds.PlaylistManager.extra.STATUS"
                , status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME"
                    , filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID"
                    , playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Load a playlist from a data file.
     * @param filename The name of the data file.
     * @param maxAgeMillis The maximum age of the data; no limit if not positive.
     * @return The loaded playlist. <code>null</code> if it could not be loaded, or if
     * <code>maxAgeMillis</code> was specified and the data is older than that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before reading, so the age is measured from when the read
                // started. Example: a timestamp 2 hours old gives an age of 7,200,000 ms, which is
                // within the one-day limit of 86,400,000.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader ends cancelled without throwing, no status is set here and the
                // result stays null. A loader that failed without throwing gives ERROR_LOADING.
                if (!(loader.isCancelled()) && !loader.hasFailed()) {
                    long loaderAge = now - loader.timestamp;
                    // A timestamp in the future (negative age) counts as stale only when a limit
                    // is set.
                    boolean tooOld =
                            (maxAgeMillis > 0
                                    && (loaderAge < 0
                                    || loaderAge > maxAgeMillis)
                            );

                    if (!tooOld) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller's cancellation check runs. It can
                        // therefore receive a playlist that this service later reports as
                        // cancelled.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Method to determine whether a playlist is being expanded.
     *
     * @return true if the recorded status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /*
     * Returns the current playlist, or null if none has been loaded.
     *
     * @return The current playlist, or null if none has been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    @Override
    public void onDestroy() {
        /**
         * Cancel the loading still in progress, unless saving,
         * and the expanding still in progress.
         */
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, this field holds the writer from savePlaylist, so it is not cancelled.
            if (loader != null
                    && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link #onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;
            if ("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before the filename is validated, so even an invalid request briefly
                // shows LOADING to readStatus callers.
                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");

                // by default, data older than one day is not loaded
                long maxAge =
                        intent.getLongExtra(
                                "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS"
                                , 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    Playlist loadedPlaylist = null;
                    // Checked only after loadPlaylist returns. A CANCEL arriving mid-read stops
                    // the result from becoming currentPlaylist, even if the load itself succeeded.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            loadedPlaylist = playlist;
                            if (loadedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(
                                        "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME"
                                        , filename);
                                broadcastIntent.putExtra(
                                        "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID"
                                        , loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            // The STATUS extra tells receivers why loading failed: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.vellalia.animalsounds.PlaylistManager.extra.STATUS"
                                    , status.name());
                            broadcastIntent.putExtra(
                                    "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME"
                                    , filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } // end if filename is not null or ""
            } else if ("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each of the four resource ids defaults to 0. getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras must be supplied.
                    int filesResId =
                            intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename =
                            intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");

                    // A null filename still passes this test. If SAVE_AFTER_EXPANDING is true,
                    // savePlaylist then rejects it with ERROR_SAVING after EXPANDED has already
                    // been broadcast.
                    boolean save =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(
                                            "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                                            , false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander =
                                    new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.version = playlistToExpand.version;
                                // The expander copies the metadata of the current playlist. Only
                                // the tracks come from the resource arrays.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, and saving
                                // happens only afterwards. Receivers of PLAYLIST_EXPANDED can
                                // therefore see the status move on to SAVING.
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(
                                        "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID"
                                        , expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist or no filename, the
                // status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename =
                        intent.getStringExtra(
                                "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME"
                        );
                savePlaylist(currentPlaylist, filename);
            } else if ("com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles the CANCEL action at once, before it is queued:
     * cancels the loading and expanding in progress and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. A CANCEL therefore takes effect
        // while an earlier LOAD or EXPAND is still being handled on the worker thread.
        if (intent != null
                && "com.vellalia.animalsounds.Audioplayer_1600118316_045217eee5.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
