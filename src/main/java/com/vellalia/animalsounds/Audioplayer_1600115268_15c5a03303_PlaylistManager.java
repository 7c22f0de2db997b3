/*
 * Runs playlist work on request by intent: it loads a playlist file, expands the current playlist
 * with tracks from string-array resources, and saves it. Requests run one at a time on a worker
 * thread in onHandleIntent, and results go out as local broadcasts and to AudioService. The latest
 * playlist is kept in a static field shared with callers. Each status change is stored in a field
 * and also written to shared preferences, so other components can poll progress through the static
 * helpers. Cancel requests are handled in onStartCommand, which sets a flag and cancels the active
 * loader or expander so the running request notices.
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

public class Audioplayer_1600115268_15c5a03303_PlaylistManager extends IntentService {

	/**
	 * Actions and outgoing broadcasts share ACTION_PREFIX, while extras use the shorter
	 * EXTRA_PREFIX, so receivers must match on these constants rather than rebuilding the strings.
	 */
	private static final String ACTION_PREFIX = "com.vellalia.animalsounds.Audioplayer_1600115268_15c5a03303.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.vellalia.animalsounds.PlaylistManager.";
	
	public static final String ACTION_LOAD =   ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =   ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =     ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =   ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =               ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATUS =         EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME =       EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =    EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =        EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =       EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =           EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String PREFS_NAME = "com.vellalia.animalsounds.Audioplayer_1600115268_15c5a03303.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";


	/**
	 * These fields are volatile because the worker thread writes them and the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives a single service instance: an expand request reads it as input, and
	 * load and expand both replace it with their result.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1600115268_15c5a03303_PlaylistManager() {
		super("Audioplayer_1600115268_15c5a03303_PlaylistManager");
	}

	
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any saved copy is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600115268_15c5a03303_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	
	
	/**
	 * Returns the playlist only when the load finished without failure and is fresh enough;
	 * otherwise it returns null with the reason left in status. Example: maxAgeMillis of one day
	 * and a file stamped 2 hours before start gives age 7,200,000, which is within range, so the
	 * result is FRESH. A timestamp after startTime gives a negative age and STALE, unless
	 * maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		
		try {
			long startTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			// If the loader was cancelled but did not fail, status stays LOADING and null is
			// returned; onHandleIntent then reports the cancellation.
			if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) 
			{
				long age = startTime - playlistLoader.timestamp;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) 
				{
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} 
				else 
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (playlistLoader.hasFailed())
			{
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

	
	/**
	 * Reads the persisted status, so it works from any context, including while the service is not
	 * running; it is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences sharedPreferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) { 
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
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
				// When the extra is absent the limit is one day (86,400,000 ms); an explicit 0
				// from createLoadIntent disables the check.
				final long   maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);			// 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// This is checked after loading because a cancel arriving through onStartCommand
				// can flag the loader while it runs.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);						
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so
						// receivers calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else 
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else 
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandingPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (expandingPlaylist != null) {
					String expandingPlaylistId = expandingPlaylist.id;

					// Each of the four array ids must be supplied, because getStringArray throws
					// Resources.NotFoundException for the default id 0.
					int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename      = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving after expansion. A null filename does not,
					// and it then leads savePlaylist to report ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					}
					else if (expandingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
							if (playlistExpander != null) {
								String[] files =         resources.getStringArray(filesResId);
								String[] titles =        resources.getStringArray(titlesResId);
								String[] descriptions =  resources.getStringArray(descriptionsResId);
								String[] trackTypes =    resources.getStringArray(trackTypesResId);
								
								// The expander starts from the current playlist's id, name,
								// description, tracks, category and author; expand then adds the
								// resource arrays and build makes a new playlist.
								playlistExpander.description = expandingPlaylist.description;
								playlistExpander.tracks = expandingPlaylist.tracks;
								playlistExpander.category = expandingPlaylist.category;
								playlistExpander.author = expandingPlaylist.author;
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						// The status becomes EXPANDED and AudioService is told before
						// currentPlaylist is replaced and the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else 
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else 
			if (ACTION_CANCEL.equals(action)) {
				// Cancel takes effect in onStartCommand, before this queued copy of the intent is
				// handled.
				;	// does nothing
			}
		}
	}

	
	/**
	 * The only success path broadcasts SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast that
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (! (playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader with a saving loader means onDestroy, which skips the
			// loader while status is SAVING, does not cancel this write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void saveStatus(String prefKey, PlaylistStatus statusValueToSave) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(prefKey, statusValueToSave.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// and getStatus in another component sees it.
				sharedPreferencesEditor.commit();
			}
		}
	}


	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREFS_STATUS, newStatus);
	}



	/**
	 * EXTRA_STATUS comes from the current status field, so callers set the status first. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}



	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}



	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These helpers read the persisted status, so they reflect the last status written by any
	 * instance of the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;  
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;  
	}
}
