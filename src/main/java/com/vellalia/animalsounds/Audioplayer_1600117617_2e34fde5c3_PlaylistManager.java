/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in a
 * private preferences file, so other components can poll it through the static readStatus helpers.
 * A load yields a playlist only if it is fresh enough. Loaded and expanded playlists become the
 * static current playlist, which expand and save then work on, so a load or setCurrentPlaylist
 * must come first. Cancel requests act at once from onStartCommand by flagging the running loader
 * or expander, and the worker checks those flags after its step returns.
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

public class Audioplayer_1600117617_2e34fde5c3_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate and used by every broadcast method.
	 */
	private LocalBroadcastManager broadcaster;
	
	private static final String ACTION_NAME_PREFIX = "com.vellalia.animalsounds.Audioplayer_1600117617_2e34fde5c3.PlaylistManager.";
	private static final String BROADCAST_NAME_PREFIX = ACTION_NAME_PREFIX.concat("broadcast.");
	/**
	 * Extra keys use a shorter prefix than actions, so they must be built from this constant and
	 * not from ACTION_NAME_PREFIX.
	 */
	private static final String EXTRA_NAME_PREFIX = "com.vellalia.animalsounds.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the last status under STATUS_PREF;
	 * readStatus and putStatus must use the same name and key.
	 */
	private static final String STATUS_PREFS_TAG = "com.vellalia.animalsounds.Audioplayer_1600117617_2e34fde5c3".concat(".PlaylistManager");
	private static final String STATUS_PREF = "STATUS";
	
	// Actions handled by this service
	public static final String ACTION_LOAD = ACTION_NAME_PREFIX.concat("action.LOAD"); 
	public static final String ACTION_EXPAND = ACTION_NAME_PREFIX.concat("action.EXPAND"); 
	public static final String ACTION_SAVE = ACTION_NAME_PREFIX.concat("action.SAVE"); 
	public static final String ACTION_CANCEL = ACTION_NAME_PREFIX.concat("action.CANCEL"); 
	
	// Actions of the broadcast messages sent by this service
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAME_PREFIX.concat("PLAYLIST_LOADED");
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAME_PREFIX.concat("PLAYLIST_NOT_LOADED");
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAME_PREFIX.concat("PLAYLIST_EXPANDED");
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAME_PREFIX.concat("PLAYLIST_SAVED");
	public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_NAME_PREFIX.concat("ERROR");
	
	// Bundle constants for Intent extras passed to this service
	public static final String EXTRA_PLAYLIST_FILES_RESID = EXTRA_NAME_PREFIX.concat("extra.FILES_RES_ID");
	public static final String EXTRA_FILE_NAME = EXTRA_NAME_PREFIX.concat("extra.FILENAME");
	public static final String EXTRA_PLAYLIST_TITLES_RESID = EXTRA_NAME_PREFIX.concat("extra.TITLES_RES_ID");
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESID = EXTRA_NAME_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RESID = EXTRA_NAME_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX.concat("extra.MAX_AGE_MILLISECS");
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");
	
	// Bundle constants for extras passed back via broadcast messages
	public static final String EXTRA_STATUS = EXTRA_NAME_PREFIX.concat("extra.STATUS");
	public static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX.concat("extra.PLAYLIST_ID");
	
	// Day in mSecs: 24*60*60*1000 = 86400000
	public static final long PLAYLISTS_MAX_AGE_MSECS = 86400000L;
	
	/**
	 * Copy of the stored status. broadcastError and broadcastNotLoaded read it for EXTRA_STATUS,
	 * so it must be set before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread flag these objects while
	 * onHandleIntent uses them on the worker thread. Each load and each save replaces
	 * playlistStorage.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
    /**
     * Set only by a cancel request. It is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is flagged cancelled only when the status is not SAVING, so a save that is
		// under way is not marked cancelled on shutdown.
		if ( status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public Audioplayer_1600117617_2e34fde5c3_PlaylistManager() {
		super("Audioplayer_1600117617_2e34fde5c3_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_NAME_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be the name of a
	 * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other
	 * string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_TAG, MODE_PRIVATE);
		String statusStr;
		if (statusPrefs != null && statusPrefs.contains(STATUS_PREF)) {
			statusStr = statusPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusStr);
		}
		return currentStatus;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any readable file loads. An
	 * intent without this extra falls back to the one-day limit.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600117617_2e34fde5c3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILE_NAME);
				// Falls back to one day when the caller gave no limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLISTS_MAX_AGE_MSECS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Checked after the load returns. A cancel that arrived during the load drops
					// even a playlist that was read, and the outcome is reported as
					// CANCELLED_LOADING.
					if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(playlistFilename, playlist);
						} else {
							// A null result covers STALE, NOT_FOUND and ERROR_LOADING.
							broadcastNotLoaded(playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					// Reached when the filename extra is null or empty; the error broadcast then
					// carries no filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local copy shadows the static field. Without an earlier load, expansion or
				// setCurrentPlaylist, expansion fails at once with ERROR_EXPANDING.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Kept so that error broadcasts can name the playlist whose expansion failed.
					String originalPlaylistId = currentPlaylist.id;  
							
					Playlist playlist = null;
					// All four IDs must name string-array resources. The default of 0 is not a
					// valid resource ID, and getStringArray throws Resources.NotFoundException for
					// it.
					int playlistFilesArrayResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESID, 0);
					int playlistTitlesArrayResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESID, 0);
					int playlistDescriptionsArrayResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESID, 0);
					int playlistTrackTypesArrayResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RESID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILE_NAME); 
					// A missing filename gives null here, which passes the empty-string test;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// Takes its id and name from the current playlist, then its
							// description, version, author and category. expand takes the four
							// resource arrays, and build produces the resulting playlist.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String[] playlistFiles = resources.getStringArray(playlistFilesArrayResId);
								String[] playlistTitles = resources.getStringArray(playlistTitlesArrayResId);
								String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsArrayResId);
								String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesArrayResId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.version = currentPlaylist.version;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.category = currentPlaylist.category;
								playlist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel that arrived during expansion
					// discards the result.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first. broadcastExpanded then makes the result
							// the current playlist before receivers hear of it. A requested save
							// runs last and sends its own SAVED or error broadcast after the
							// EXPANDED one.
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpanded(playlist);
							if (savePlaylist) {
								savePlaylist(playlist, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist is. If there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
    /**
     * onStartCommand runs on the main thread as each intent arrives, while onHandleIntent runs
     * queued intents one by one on a single worker thread. A cancel handled here therefore reaches
     * the job that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistStorage != null) {
    				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	// super still queues the cancel intent, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Returns the playlist only when it was read and is within maxAgeMillisecs. A cancelled load
	 * returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Taken before the file is read, so the read time does not count toward the age.
				// Example: with the one-day limit, a file stamped 90000000 ms before now has an
				// age of 90000000, which is over 86400000, so it is STALE. A timestamp later than
				// now gives a negative age, which is also STALE unless the limit is 0 or less.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long ageMillis = now - playlistStorage.timestamp;
					if (maxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
						loadedPlaylist = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			    		// AudioService gets the playlist before the caller broadcasts it.
			    		AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStorage.hasFailed()) {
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
	 * Reports exactly one outcome. It sends SAVED with a saved broadcast, or ERROR_SAVING with an
	 * error broadcast when the playlist is null, the filename is null or empty, or save throws.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(pl);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the stored preference together, so broadcasts from this service and
	 * callers of readStatus see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(STATUS_PREF, newStatus);
	}
	
	/**
	 * Carries the current status name, so callers set the failure status first. The filename and
	 * playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
		
	}

	private void broadcastLoaded(String filename, Playlist pl) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist sees the playlist that
        // was just loaded.
        currentPlaylist = pl;
        broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this status to tell which case caused the null result.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist pl) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as in broadcastLoaded: receivers see the expanded playlist as current.
        currentPlaylist = pl;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_TAG, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns the new value.
				statusPrefsEditor.commit();
			}
		}
	}
}
