/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its PlaylistStatus
 * in a field and in private SharedPreferences, and the static status queries read it from there.
 * Results go out as local broadcasts and calls into AudioService, and the static currentPlaylist
 * carries a loaded or expanded playlist to later EXPAND and SAVE requests. CANCEL acts in
 * onStartCommand on the main thread, through the volatile flag, loader and expander that the
 * worker checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1600118309_35318747dc_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.vellalia.animalsounds.Audioplayer_1600118309_35318747dc.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.vellalia.animalsounds.Audioplayer_1600118309_35318747dc.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.vellalia.animalsounds.Audioplayer_1600118309_35318747dc.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.vellalia.animalsounds.Audioplayer_1600118309_35318747dc.PlaylistManager.action.SAVE";
	private static final Playlist NULL_PLAYLIST = null;
	// preferences keys
	private static final String PREFS_NAME = "com.vellalia.animalsounds.Audioplayer_1600118309_35318747dc.PlaylistManager";
	/**
	 * Single preferences key holding the enum name of the latest status; every setStatus call
	 * overwrites it.
	 */
	private static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

	// intent extras
	private static final String EXTRA_FILENAME = "com.vellalia.animalsounds.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit for a LOAD in milliseconds; zero or less turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.vellalia.animalsounds.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcast values
	private static final String BROADCAST_PLAYLIST_ERROR = PREFS_NAME + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Static so the playlist outlives this service instance, which stops when its queue is empty;
	 * written by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist, and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = NULL_PLAYLIST;

	/**
	 * Set by a CANCEL on the main thread and read by the worker thread after a load or before an
	 * expansion, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy reach it from the main thread
	 * to mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status, put into the STATUS extra of error and not-loaded
	 * broadcasts and checked by onDestroy to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1600118309_35318747dc_PlaylistManager() {
		super("Audioplayer_1600118309_35318747dc_PlaylistManager");
	}

	/*
	 * Creates an intent that can be used to load a playlist asynchronously.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600118309_35318747dc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the freshness check, so a LOAD from this intent never ends as
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or the loader was cancelled or
	 * failed. The status is set for every case but the cancelled one.
	 */
	private Playlist loadPlaylist(String inputFileName, long maxAgeMillis) {
		Playlist playlist = NULL_PLAYLIST;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// get the current time so that we can check if the file is expired
				long currentTimeMillis = System.currentTimeMillis();
				// The file's timestamp is compared with the clock read before loading, so the time
				// spent loading does not add to the age.
				loader.load(this, inputFileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// only check for freshness if provided max age millis is > 0
					// otherwise, it is assumed the file is fresh
					long ageMillis = currentTimeMillis - loader.timestamp;
					// Example with maxAgeMillis 86400000: a file stamped two days ago has age
					// 172800000 and is STALE; a timestamp in the future gives a negative age,
					// which is also STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// if file not stale or we aren't checking for stale files, load it
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation, so it is notified even when the request then ends as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it has to be caught first to be told
				// apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_PLAYLIST_STATUS)) {
			// Turns the enum name written by putStatus back into a PlaylistStatus; without the key
			// the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
		// broadcast, before any loader is made.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the load loader; while the status is SAVING, onDestroy leaves this one running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { return; }
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so static getStatus callers see the new value once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored preference hold the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_PLAYLIST_STATUS, status);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory("android.intent.category.DEFAULT");
		// Carries the status field as it stands, so callers set the error status before calling
		// this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist == null) { return; }
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory("android.intent.category.DEFAULT");
		// Publishing a loaded playlist also makes it current, which later EXPAND and SAVE requests
		// use.
		currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcast.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) { return; }
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory("android.intent.category.DEFAULT");
		// An expanded playlist replaces the current one, so a following SAVE writes the expanded
		// version.
		currentPlaylist = playlist;
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcast.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra(EXTRA_FILENAME, fileName);
		localBroadcast.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too, so this is true during both LOAD and EXPAND work.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPackagePrefix() {
		return PREFS_NAME + ".";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// get the local broadcast manager instance

		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish; a running or pending load is marked CANCELLED, and a running
		// or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker thread that runs independently from other application logic. So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything else. When all requests have been handled, the IntentService stops itself, so you should not call {@see stopSelf}.
	 *
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// set max age in millisecs to default - one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked before the result, so even a playlist that did load is
				// reported as CANCELLED_LOADING when a cancel came in meanwhile.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(fileName, playlist);
				} else {
					// No playlist and no cancel: the status left by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING, goes out with the file name.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory("android.intent.category.DEFAULT");
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, fileName);
					localBroadcast.sendBroadcast(i);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on the static current playlist, so a LOAD or setCurrentPlaylist has to come
			// first; with none the request fails as ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the boolean extra to be true and a name other than empty; a null name
			// passes this test and then makes savePlaylist report ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(savedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Each of these extras is read as a string-array resource id; a missing extra gives 0.
			int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			Playlist expandedPlaylist;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = NULL_PLAYLIST;
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesArrayId);
						String[] titles = res.getStringArray(titlesArrayId);
						String[] descriptions = res.getStringArray(descriptionsArrayId);
						String[] trackTypes = res.getStringArray(trackTypesArrayId);
						// The expander takes id and name in its constructor and the remaining
						// metadata here, so the built playlist keeps the source's details.
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.version = playlist.version;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						expandedPlaylist = NULL_PLAYLIST;
					}
				} else {
					expandedPlaylist = NULL_PLAYLIST;
				}
			}

			// A cancel that arrived during the expansion wins over any built result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				// The save runs after the expanded broadcast, so the stored status ends as SAVED
				// or ERROR_SAVING rather than EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, savedFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// file name.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a CANCEL reaches work
		// already running in onHandleIntent instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// set the flag to cancelled for the service
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued by super and reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
