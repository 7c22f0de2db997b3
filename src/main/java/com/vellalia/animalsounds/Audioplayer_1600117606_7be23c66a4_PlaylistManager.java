/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as an in-process local broadcast. A cancel intent is acted on in
 * onStartCommand on the main thread, so it can flag work already running. The static
 * currentPlaylist links the steps: a load sets it, an expand reads it and replaces it, and a save
 * writes it, so expand and save need an earlier load or setCurrentPlaylist. Each status change is
 * also written to SharedPreferences, so the static readStatus helpers can query it from any
 * context.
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

public class Audioplayer_1600117606_7be23c66a4_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the latest status, under KEY_STATUS.
	 */
	private static final String PREFNAME = "com.vellalia.animalsounds.Audioplayer_1600117606_7be23c66a4.PlaylistManager";
	  
	public static final String ACTION_ACTION_PREFIX = "com.vellalia.animalsounds.Audioplayer_1600117606_7be23c66a4.PlaylistManager.action.";
    public static final String BROADCAST_ACTION_PREFIX = "com.vellalia.animalsounds.Audioplayer_1600117606_7be23c66a4.PlaylistManager.broadcast.";
    
    public static final String ACTION_LOAD		= ACTION_ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND	= ACTION_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE		= ACTION_ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL	= ACTION_ACTION_PREFIX + "CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED			= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR					= BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME 				= "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID 			= "com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID 			= "com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID 			= "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS 				= "com.vellalia.animalsounds.PlaylistManager.extra.STATUS";

    public static final String KEY_STATUS = "STATUS";
    
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors
	 * below.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset here, so every later load or expand in the same
	 * instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1600117606_7be23c66a4_PlaylistManager() {
		super("Audioplayer_1600117606_7be23c66a4_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service once the cancel flags are set, which leads to onDestroy.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a save in progress is not cut short; loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending()
					|| loader.isRunning())) { 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() 
				|| expander.isRunning())) { 
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						1000 * 60 * 60 * 24);
				// The error broadcast for a null filename carries no filename extra, since
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading and wins over success, so a playlist
					// read before the cancel is dropped; an expander left from an earlier expand
					// in this instance also counts.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null  && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached when loadPlaylist returned null; the status extra tells
						// receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlistToExpand.id;
				// Resource ids default to 0, so callers must supply all four for getStringArray to
				// find the arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Metadata is copied from the source playlist so the built playlist keeps
						// id, name, description, category, author and version.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
								playlistToExpand.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = playlistToExpand.description;
							expander.category = playlistToExpand.category;
							expander.author = playlistToExpand.author;
							expander.version = playlistToExpand.version;

							expandedPlaylist = expander.expand(files, titles, descriptions, 
									trackTypes)
								.build();
						}
					}
				}
				// Checked first, so a cancelled expansion never replaces currentPlaylist even if
				// build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}					
					// Saving runs in the same worker pass, so status moves EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so onDestroy sees it while status
	 * is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
    
	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * The field and the preference are both updated, so readStatus in other components sees the
	 * new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void saveStatus(final String key, 
			final PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFNAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, blocking this worker thread until the value is
				// stored.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only when it is fresh; in every other case it returns null and leaves the
	 * reason in status.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
			try {
				// Time is taken before load, so the time spent reading does not count toward the
				// age.
				final long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null and leaves the status as it was.
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					// Example: max age 86,400,000 ms and a file saved 90,000,000 ms ago gives an
					// age above the limit, so STALE and null; a timestamp in the future gives a
					// negative age, also STALE.
					final long ageMilliseconds = nowMilliseconds - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMilliseconds > 0 
							&& (ageMilliseconds < 0 
							|| ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller sends its
						// broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
	    return loadedPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that expand and save use, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, so they work without a reference to the running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored value is always a constant's name, which
	 * valueOf turns back into that constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFNAME, MODE_PRIVATE);
		if (settings != null 
				&& settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		final Intent intent = new Intent(ACTION_LOAD, // action 
				null, // data
				context, // context
				Audioplayer_1600117606_7be23c66a4_PlaylistManager.class); // class
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Ends one segment before ACTION_ACTION_PREFIX and BROADCAST_ACTION_PREFIX, so it is a prefix
	 * of both.
	 */
	public static String getActionPrefix() {
		return "com.vellalia.animalsounds.Audioplayer_1600117606_7be23c66a4.PlaylistManager.";
	}
}
