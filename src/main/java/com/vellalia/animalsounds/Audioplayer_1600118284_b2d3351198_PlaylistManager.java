/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast inside the app's process. The state other code
 * sees lives in two places. The static currentPlaylist is replaced by a successful load or expand
 * and is written out by save. A PlaylistStatus is kept by setStatus both in a field and in
 * SharedPreferences, so the static getStatus helpers can read it without a service instance.
 * Cancel intents are caught in onStartCommand on the main thread and flag whatever loader or
 * expander the worker is using. An expand works on whatever playlist an earlier load or
 * setCurrentPlaylist left in currentPlaylist.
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

public class Audioplayer_1600118284_b2d3351198_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file that holds the PREF_STATUS entry, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager";
    /**
     * Returned by getActionPrefix; every action and broadcast constant below begins with this
     * string.
     */
    private static final String ACTION_PREFIX = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.";

    private static final String ACTION_LOAD = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through broadcastManager; ERROR and PLAYLIST_NOT_LOADED carry the
     * current status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.vellalia.animalsounds.Audioplayer_1600118284_b2d3351198.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.vellalia.animalsounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms), used when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; within this class it is replaced only by a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are read on the main thread in onStartCommand and onDestroy while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel intent, every later load and expand handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so that cancel and onDestroy can reach it;
     * savePlaylist reuses this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1600118284_b2d3351198_PlaylistManager()
    {
        super("Audioplayer_1600118284_b2d3351198_PlaylistManager");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still inside onHandleIntent. The cancel intent is still passed to super and later
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING, the loader that savePlaylist stored in the loader field is left
     * running so the save can finish; in any other status a pending or running loader is
     * cancelled, and a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            // stop the loader unless a playlist is being saved
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch sets the status before broadcasting, because
     * broadcastError copies the status into EXTRA_STATUS.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of 0 or less turns off the staleness check in loadPlaylist;
                // createLoadIntent sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel signal leads to CANCELLED_LOADING, even when loadPlaylist
                    // returned a playlist; this includes an expander left cancelled by an earlier
                    // expand.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) && (expander == null || (!expander.isCancelled()))
                       )
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent i = new Intent();
                                i.setAction(ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else
                        {
                            // playlist was present on phone but expired, or could not be loaded
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // status gives the cause: STALE, NOT_FOUND, ERROR_LOADING, or still
                            // LOADING when the loader reported cancel.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // A missing resource-id extra reads as 0, which Resources.getStringArray
                    // rejects with NotFoundException, so expand intents need all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the empty test, because "".equals(null) is
                    // false, and savePlaylist then reports it as ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts skips reading the resources.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand runs; the metadata fields set below are copied from
                            // the current playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expanded = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion
                    // takes precedence over a built result.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING, each outcome with its own broadcast.
                        if (save)
                        {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        // expanded == null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // playlist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist is reported
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or I/O error, setting status for
     * all except cancel. The loader is kept in a field so onStartCommand and onDestroy
     * can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return null;
        }
        try
        {
            // The time is taken before the load starts, so the age is measured from when the
            // request began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example with the default max age: a timestamp 25 hours old gives an age of
            // 90,000,000 ms, which is more than 86,400,000, so the file is STALE. A timestamp in
            // the future gives a negative age and is also STALE.
            long age = (now - loader.timestamp);
            if ((maxAge > 0L) && ((age < 0) || (age > maxAge)))
            {
                // the file is too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Only a file that passed the age check gets here; AudioService is told of the
            // playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
            Playlist playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // could not load playlist
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        // Reached only from the FileNotFoundException branch, which must come before the
        // IOException catch because it is a subclass of IOException.
        return null;
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * getStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status when it sends, so callers set the status first; a null filename or id
     * leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. The loader built
     * around the playlist goes into the shared loader field, which onDestroy leaves alone while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Builds a load request with a max age of 0, so loadPlaylist skips the staleness check and
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1600118284_b2d3351198_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status without a service instance and returns UNKNOWN when none was
     * saved; valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
}
