/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file with an optional
 * age limit, expanding the last playlist with string-array resources, and saving the last playlist
 * to a file. Each job writes its progress both to a volatile field and to a private
 * SharedPreferences entry, so the static isLoading, isSaving and isExpanding checks work from any
 * ContextWrapper without a service instance. Results leave the service as local broadcasts that
 * carry only a filename, playlist id or status name, while the playlist itself is held in the
 * static lastPlaylist for getLastPlaylist. Cancel requests are acted on in onStartCommand, before
 * the queue.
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

public class Audioplayer_1600117483_82c236db9e_PlaylistManager extends IntentService {
    /**
     * Returns the prefix shared by the action and broadcast names below; the extra keys use a
     * shorter prefix and do not begin with it.
     */
    public static String getPrefix() {
        return "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.";
    }

    private static final String PREFERNCES_NAME = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_CANCEL = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_ERROR = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.vellalia.animalsounds.Audioplayer_1600117483_82c236db9e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME = "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.vellalia.animalsounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Playlist most recently loaded, expanded or set by a caller; being static, it is shared by
     * every service instance in the process and is the source for the expand and save jobs.
     */
    private static Playlist lastPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because these fields are written on the worker thread in onHandleIntent and read or
     * changed on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    static Playlist getLastPlaylist(){
        return lastPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving here, since an expand job may end with a save of
     * its result.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Without this extra, onHandleIntent falls back to a maximum age of 24*60*60*1000 = 86,400,000
     * ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600117483_82c236db9e_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (0L)); // 0 disables the age check
        return loadIntent;
    }

    static void setLastPlaylist(Playlist playlist){
        lastPlaylist = playlist;
    }

    /**
     * Keeps the in-memory field and the persisted STATUS entry in step, so readStatus sees the
     * same value; commit writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        persistStatus("STATUS", status);
    }

    public Audioplayer_1600117483_82c236db9e_PlaylistManager() {
        super("Audioplayer_1600117483_82c236db9e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader belongs to a save, so it is left alone and the
        // save is not cut off; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN until some job has written a STATUS entry; after that the stored enum name
     * is turned back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFERNCES_NAME, MODE_PRIVATE);
        if (settings != null){
            if (settings.contains("STATUS")){
                ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    private void persistStatus(String statusKey, PlaylistStatus status){
        SharedPreferences settings = this.getSharedPreferences(
                PREFERNCES_NAME, MODE_PRIVATE);
        if (settings != null){
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null){
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file opened, was not cancelled and passed the age check.
     * After a cancelled open the status is left unchanged, after a failed one it is ERROR_LOADING,
     * and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null){
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before load runs. Example: a file timestamp two hours earlier
            // gives ageMillisecs 7,200,000, within the default 86,400,000, so FRESH; 25 hours
            // gives 90,000,000, so STALE and a null result.
            long nowMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()){
                long ageMillisecs = nowMillisecs - loader.timestamp;
                // A maxAgeMillisecs of zero or less skips the check entirely; otherwise a
                // timestamp later than now, a negative age, also counts as stale.
                if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))){
                    playlist = loader.readPlaylist(this);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()){
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename){
        // Null or empty inputs skip the save, and the check below turns that into ERROR_SAVING
        // with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null){
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both after rejected input and after an IOException, since neither path sets
        // SAVED.
        if (status != PlaylistStatus.SAVED) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell load, save,
     * expand and cancel failures apart; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String expandingPlaylistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandingPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sets it to
                // 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24*60*60*1000));

                // An empty or missing filename fails before any loader is created.
                if ((filename == null) || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = null;
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancel signal wins over the load result, even after loadPlaylist set FRESH
                // and notified AudioService; lastPlaylist then stays unchanged, because only
                // broadcastPlaylistLoaded sets it.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null playlist here means stale, not found or failed; the broadcast
                        // carries the status name so receivers can tell which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an earlier load, expand or setLastPlaylist call; without one the
                // job ends as ERROR_EXPANDING with no playlist id.
                Playlist sourcePlaylist = lastPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // The four resource ids name string arrays that are handed to expand together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandAndSaveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(expandAndSaveAsFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled){
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null){
                        Resources resources = getResources();
                        if (resources != null){
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null){
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source so the expanded playlist
                                // keeps its description, author, category and version.
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                expander.version = sourcePlaylist.version;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null; // shouldn't be possible?
                            }
                        } else {
                            playlist = null; // shouldn't be possible?
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards the
                    // built playlist.
                    if ((expander != null) && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null){
                        // Order matters: AudioService is notified and the expanded broadcast
                        // (which replaces lastPlaylist) goes out before any save, which sends its
                        // own saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding){
                            savePlaylist(playlist, expandAndSaveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)){
                // Setting SAVING first means a SAVED status left by an earlier save cannot hide a
                // failure when savePlaylist rejects a null lastPlaylist or a bad filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * running job instead of waiting behind it; the cancel intent still goes to super, is queued
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation of a
                // running loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * lastPlaylist is set before sending, so receivers that call getLastPlaylist on this broadcast
     * get the playlist whose id it carries.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename){
        if (playlist != null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist){
        if (playlist != null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status name, which tells STALE, NOT_FOUND and ERROR_LOADING apart for receivers.
     */
    private void broadcastPlaylistNotLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
