/*
 * An IntentService that loads a playlist from a file, expands it from string-array resources, and
 * saves it, handling one intent at a time on a worker thread and reporting each outcome as a local
 * broadcast. Every step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can query progress through the static helpers without binding.
 * A successful load or expand becomes the static current playlist, which later expand and save
 * requests take as their input. Cancel intents are acted on in onStartCommand on the main thread,
 * which flags the loader and expander that the worker thread is using.
 */
package com.vellalia.animalsounds;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600117600_e585288119_PlaylistManager extends IntentService
{
	/**
	 * PACKAGE ends with a dot, so each concatenation forms a dotted name. Actions and broadcasts
	 * build on it, but extras use a separate prefix without the numbered segment.
	 */
	public static final String PACKAGE = "com.vellalia.animalsounds.Audioplayer_1600117600_e585288119.";
	public static final String ACTION_PREFIX = PACKAGE + "PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.vellalia.animalsounds.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String BROADCAST_PREFIX = PACKAGE + "PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * This preference file holds the status. The service writes it, and the static query methods
	 * read it from any Context.
	 */
	private static final String PREFS_NAME = PACKAGE + "PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	public static String getActionPrefix() { return ACTION_PREFIX; }
		
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance. It is written on the worker thread by
	 * broadcastLoadComplete and broadcastExpandComplete, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. savePlaylist also replaces this field with a loader that wraps
	 * the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing resets this after a cancel, so every later load or expand handled by the same
	 * service instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
    
    /**
     * Mirrors the persisted status. The error broadcasts send this field's name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1600117600_e585288119_PlaylistManager()
	{
		super("Audioplayer_1600117600_e585288119_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
		
	static void setCurrentPlaylist(Playlist playlist) 
	{ 
		currentPlaylist = playlist;
	}

    /**
     * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        final PlaylistStatus pl = getStatus(wrapper);
        return pl == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus pl = getStatus(wrapper);
        return pl == PlaylistStatus.LOADING || pl == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus pl = getStatus(wrapper);
        return pl == PlaylistStatus.SAVING || pl == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs a positive value.
     * The file is therefore read whatever its timestamp. Without this extra, onHandleIntent
     * defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600117600_e585288119_PlaylistManager.class );
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance( this );
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind work already queued. The cancel intent is still passed to super
	 * and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if(intent != null ) {
            String action = intent.getAction();
            if( ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // ask a running loader to stop
                if( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if( expander != null )
                    expander.cancel();
                
                // stopSelf() with no start id stops the service even if intents are still queued.
                // onDestroy then cancels anything still pending or running.
                stopSelf();
            }
        }
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
        // While saving, the loader field holds the loader created by savePlaylist, so it is left
        // alone here.
        if(status != PlaylistStatus.SAVING && loader != null  && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		
		if( expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
        }
		
		super.onDestroy();
	}

    /**
     * The age is measured from a time taken before loading. For example, with maxAge 86400000 and
     * a file timestamp two days old, the age is 172800000, which exceeds maxAge, so the status
     * becomes STALE and the result is null. A timestamp in the future gives a negative age and is
     * also STALE.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillies )
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
            try {
                final long now = System.currentTimeMillis();
                loader.load( this, filename );
                // A cancelled loader that has not failed leaves the status at LOADING and returns
                // null. onHandleIntent then detects the cancellation.
                if( !loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if( maxAgeMillies > 0 && ( age < 0 || age > maxAgeMillies )) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if( loader.hasFailed() ) {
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

        return result;
    }
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
                // LOADING is stored before the filename is checked, so pollers see the request
                // even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                
				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is dropped. The expander clause can still refer to one left over from an
				// earlier expand request in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				
				if (playlist != null) {
					if( playlist != null ) {
						broadcastLoadComplete(playlist, filename);
                    }
                    return;
                }
				
                // Reached when the status is STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
                // Receivers tell these apart by EXTRA_STATUS.
                broadcastLoadError(filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);
                // The source is whatever playlist was last loaded, expanded or set through
                // setCurrentPlaylist. When none exists, the else branch reports ERROR_EXPANDING
                // with neither a filename nor an id.
                final Playlist src = currentPlaylist;
                Playlist dst = null;
                String savePlaylistFilename = null;
                boolean savePlaylist = false;
                
                if( src != null ) {
                    final String id = src.id;
                    // All four ids default to 0. Resources.getStringArray throws NotFoundException
                    // for an id that does not exist, so callers must supply every one.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the flag is set,
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    savePlaylist = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
						dst = null;
						return;
					}
					else if (src != null) {
						final Resources res = getResources();
                        if( res != null ) {
                            // The new playlist keeps the source's id and name, copies its
                            // category, author, description and version, and gets its tracks from
                            // the four parallel arrays.
                            expander = new Playlist.PlaylistExpander(src.id, src.name);
                            if( expander != null ) {
                                String[] filesArr = res.getStringArray(filesResId);
                                String[] titlesArr = res.getStringArray(titlesResId);
                                String[] descriptionsArr = res.getStringArray(descriptionsResId);
                                String[] trackTypesArr = res.getStringArray(trackTypesResId);

                                expander.category = src.category;
                                expander.author = src.author;
                                expander.description = src.description;
                                expander.version = src.version;
                                
                                dst = expander
                                .expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
                                .build();
                            }
                        }
					}
                    
                    // Checked after building, because a cancel from the main thread can arrive
                    // while expansion is running.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    
					// Order matters here. The status is set first, then AudioService is told, then
					// the broadcast makes dst the current playlist. An optional save follows,
					// which moves the status on to SAVING and then SAVED or ERROR_SAVING.
					if (dst != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(dst);
						broadcastExpandComplete(dst);
                        if( savePlaylist )
                        savePlaylist(dst, savePlaylistFilename);
					}
					else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
                    }
                }
				else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
			}
			else if (ACTION_SAVE.equals(action))
			{
                // Saves whatever the current playlist is. A null playlist or an empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The playlist is wrapped in a new loader held in the shared field. onDestroy skips cancelling
	 * it because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if( loader == null ) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
		}
        // Reached on invalid input or an IOException. The error broadcast's filename may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
    /**
     * The field is set first, so broadcasts sent right after this call report the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus val) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                                                    Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit() writes synchronously, so the status is on disk before this returns and
                // a static getStatus call from another component sees it.
                editor.commit();
            }
        }
    }
    
	/**
	 * This is where a loaded playlist becomes the current playlist used by later expand and save
	 * requests. For a null playlist nothing is stored or sent.
	 */
	private void broadcastLoadComplete(Playlist playlist, String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if( playlist != null ) {
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
		}
	}
    
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
	
	private void broadcastExpandComplete(Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if( playlist != null ) {
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastLoadError(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why loading failed, for example NOT_FOUND versus STALE.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status is always included. The filename and playlist id are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null )
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}

}
