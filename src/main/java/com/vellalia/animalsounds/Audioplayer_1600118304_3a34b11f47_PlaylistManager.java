/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus, both in a field and in a private preferences file, so the static getStatus,
 * isLoading, isExpanding and isSaving helpers can be queried from any context. A successful load
 * or expand replaces the static currentPlaylist. Expand and save requests then work on that
 * playlist, so it must already be set by a load or by setCurrentPlaylist. A CANCEL intent takes
 * effect at once in onStartCommand on the main thread by flagging the loader and expander, and
 * onHandleIntent checks those flags after its work returns.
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

public class Audioplayer_1600118304_3a34b11f47_PlaylistManager extends IntentService {
    /**
     * Holds the last status written by setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Only a CANCEL intent sets this, and nothing resets it, so once set, every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, used for either loading or saving; it is volatile because the
     * main thread reads it in order to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A new expander is created for each expand request and kept afterwards, so a later load on
     * this instance also sees its cancelled flag.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances and callers; each successful load or expand replaces it, and expand
     * and save requests read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1600118304_3a34b11f47_PlaylistManager() {
        // The name is passed to the IntentService worker thread. The in-memory status starts as
        // UNKNOWN, while the preferences file keeps whatever was stored before.
        super("Audioplayer_1600118304_3a34b11f47_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for startService. Its maximum age of 0 makes loadPlaylist accept a
     * saved playlist of any age, whereas an intent without this extra gets a one-day limit
     * (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1600118304_3a34b11f47_PlaylistManager.class);
        intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data or a missing file. Only the failure, stale,
     * missing-file and IO-error paths record their own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time a slow load takes does not count
                // against the playlist's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long savedAt = this.loader.timestamp;
                // Example: with maxAge 86400000 and a playlist saved 90000000 ms before now,
                // difference is 90000000, which is over the limit, so STALE is recorded and null
                // is returned. A timestamp later than now gives a negative difference and is also
                // STALE.
                final long difference = now - savedAt;
                // A maximum age of zero or less accepts a saved playlist of any age
                if (maxAge > 0L && (difference < 0L || difference > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // On success, status FRESH is recorded and AudioService is told before
                // onHandleIntent broadcasts the result.
                playlist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a loader that wraps the playlist, and broadcasts PLAYLIST_SAVED on success. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast carrying the filename. While status is SAVING, onDestroy leaves this
     * loader uncancelled.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && filename.length() != 0) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a failure or cancel together with the current status name, so receivers read the
     * cause from the STATUS extra. Filename and playlist id are added only when non-null, so a
     * receiver has to allow for either one being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status that setStatus persisted, so any context can query it without reaching the
     * service; a missing preferences file or key gives UNKNOWN. Enum valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.UNKNOWN;
        } else {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                edit.commit();
            }
        }
    }

    /**
     * Every status change after construction goes through here, which keeps the field and the
     * stored value in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Returns the leading part of the action, broadcast and preferences names used here; the extra
     * keys begin differently, with com.vellalia.animalsounds.PlaylistManager.
     */
    public static String getPrefix() {
        return "com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1600118304_3a34b11f47_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also treats it as saving, so during an expand
     * both methods return true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager; onCreate runs before onHandleIntent receives its
        // first intent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled unless a save is in
        // progress, so shutdown leaves a save alone. The expander is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // For LOAD, status goes to LOADING first; a missing or empty filename then ends in
            // ERROR_LOADING with an error broadcast.
            if ("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && filename.length() != 0) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Checked after loading returns: a CANCEL from onStartCommand, a loader marked
                    // cancelled, or a cancelled expander left from an earlier expand each turn the
                    // outcome into CANCELLED_LOADING, even when a playlist was read.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist is made current before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new one.
                        Audioplayer_1600118304_3a34b11f47_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    // A null playlist without cancellation lands here, and the STATUS extra
                    // carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
            } else {
                // EXPAND builds a new playlist from the current one and four string-array
                // resources whose IDs come as extras. With no current playlist it fails at once
                // with ERROR_EXPANDING and an error broadcast with no id.
                if ("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist current = currentPlaylist;
                    if (current != null) {
                        final String id = current.id;
                        boolean saveAfterExpanding = false;
                        final int filesResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String fileName = intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");
                        // Saving afterwards needs the SAVE_AFTER_EXPANDING extra and a filename
                        // other than the empty string. A missing filename still passes this test,
                        // and savePlaylist then records ERROR_SAVING.
                        if (!"".equals(fileName)
                                && intent.getBooleanExtra("com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            saveAfterExpanding = true;
                        }
                        Playlist expanded = null;
                        // An earlier CANCEL stops the expand before any resources are read.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, current.id);
                            return;
                        } else {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander gets the id and name through its constructor
                                    // and these four fields from the current playlist, so this
                                    // metadata carries over to the expanded playlist.
                                    this.expander.description = current.description;
                                    this.expander.category = current.category;
                                    this.expander.author = current.author;
                                    this.expander.version = current.version;
                                    expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // A cancel during the expand overrides any result, and the old playlist
                        // stays current.
                        if (this.expander != null && this.expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, id);
                            return;
                        }
                        if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, the one made current below.
                            AudioService.onPlaylistExpanded(expanded);
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is replaced before the broadcast. The optional save
                            // below then moves status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            Audioplayer_1600118304_3a34b11f47_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                            if (saveAfterExpanding) {
                                this.savePlaylist(expanded, fileName);
                            }
                            return;
                        }
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                        return;
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                }
                else if ("com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.action.SAVE".equals(action)) {
                    // SAVE writes currentPlaylist. savePlaylist sets SAVING again and reports
                    // ERROR_SAVING if there is no current playlist or the filename is missing or
                    // empty.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(currentPlaylist, intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME"));
                    return;
                }
            }
            // Cancelling is handled in onStartCommand
            "com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so a CANCEL
        // takes effect here at once instead of waiting its turn in the queue. stopSelf asks the
        // service to stop, and the intent is still passed on to super.onStartCommand.
        if (intent != null && "com.vellalia.animalsounds.Audioplayer_1600118304_3a34b11f47.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
