/*
 * An IntentService that loads a playlist from a file, expands the current playlist with
 * string-array resources, and saves it, all on its worker thread. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static query methods
 * can read it from any ContextWrapper without a reference to the service. Results go out as
 * LocalBroadcastManager broadcasts carrying the filename, playlist id or status name. The static
 * currentPlaylist is set by a successful load or expand and read by expand and save, so an expand
 * or save finds a playlist only after a load or setCurrentPlaylist. Cancel intents act in
 * onStartCommand on the main thread by flagging the live loader and expander.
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

public class Audioplayer_1600117586_6e8abf8535_PlaylistManager extends IntentService {

	/**
	 * action for load intent
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * action for save intent
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * action for cancel intent
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * action for expand intent
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Extras use their own fixed prefix rather than getActionPrefix(), so senders and receivers
	 * must use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.vellalia.animalsounds.PlaylistManager.";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions share the action prefix; each broadcast also carries CATEGORY_DEFAULT, so
	 * a receiver's IntentFilter must list that category to match.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Preferences file that holds the persisted status, written by saveStatusPref and read by
	 * getStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.vellalia.animalsounds.Audioplayer_1600117586_6e8abf8535.PlaylistManager";

	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the most recent loader, kept so a cancel or onDestroy can flag the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent and never cleared here, so for the rest of this instance every load
	 * ends as CANCELLED_LOADING and every expand as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1600117586_6e8abf8535_PlaylistManager() {
		super("Audioplayer_1600117586_6e8abf8535_PlaylistManager");
	}

	/**
	 * Static because the action and broadcast constants call it during class initialization.
	 */
	public static String getActionPrefix() {
		return "com.vellalia.animalsounds.Audioplayer_1600117586_6e8abf8535.PlaylistManager.";
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				c, Audioplayer_1600117586_6e8abf8535_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike an intent without
		// this extra, which gets the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an IO error. A
	 * cancel leaves the status unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before loading so that a cancel arriving meanwhile can mark this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist p = null;
		try {
			// The time is taken before loading, so the age measured below does not include the
			// load itself.
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {
				return null;
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			long loaderTime = loader.timestamp;
			long elapsed = timeNow - loaderTime;
			// With maxAge 86400000 and a timestamp 1000 ms old, elapsed is 1000 and the playlist
			// is kept; a timestamp in the future gives a negative elapsed and counts as STALE.
			if ((maxAgeMillisecs > 0) && ((elapsed < 0) || (elapsed > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				// p is still null here, so onHandleIntent reports NOT_LOADED with status STALE.
				return p;
			}

			p = loader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before onHandleIntent stores p as the current playlist.
			AudioService.onPlaylistLoaded(p);

		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A missing playlist or a null or empty filename yields ERROR_SAVING and an error
		// broadcast with no playlist id.
		if ((p == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field with one holding the playlist; onDestroy leaves it alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is written through to preferences, so getStatus in another component
		// sees it as soon as this returns.
		saveStatusPref(PREF_PLAYLIST_STATUS, newStatus);
	}

	private void saveStatusPref(String pref, PlaylistStatus value) {

		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(pref, value.name());

				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored; a stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = c.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {

			if (settings.contains(PREF_PLAYLIST_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(settings.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = getStatus(c);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = getStatus(c);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is allowed to finish, while a running or pending load is flagged
		// cancelled; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is whatever the caller set just before, e.g. ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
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
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// load an existing playlist from file
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist p = null;

				String assetFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename never reaches loadPlaylist and is reported as
				// ERROR_LOADING.
				if ((assetFilename == null) || ("".equals(assetFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(assetFilename, null);
				} else {
					p = loadPlaylist(assetFilename, maxAge);

					// A cancel from the flag, the loader or the expander overrides whatever status
					// loadPlaylist set and is reported as CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist changes only on a successful, uncancelled
								// load.
								currentPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, assetFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result covers STALE, NOT_FOUND and ERROR_LOADING; the status
							// extra lets receivers tell them apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, assetFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(assetFilename, null);
					}
				}

				// expand the current playlist with the resource arrays
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a current playlist; without one the request ends as
				// ERROR_EXPANDING.
				Playlist current = Audioplayer_1600117586_6e8abf8535_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					String playlistId = current.id;
					// Each array resource id must be supplied, since the default 0 is never a
					// valid resource id and getStringArray would throw for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					Playlist newPlaylist = null;
					Playlist playlist = null;

					if (!cancelled) {
						playlist = current;
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The new expander takes the current id and name, and the metadata
								// below is copied so the expanded playlist keeps it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.version = playlist.version;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}

					// An expander cancelled by onStartCommand or onDestroy during expand discards
					// the result as CANCELLED_EXPANDING.
					if ((expander == null) || !expander.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// This receives the expanded playlist. currentPlaylist is replaced
							// only below.
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// save the expanded playlist if requested
							if (saveAfterExpanding) {
								// Runs on the same worker thread after the expanded broadcast, so
								// the status goes EXPANDED, then SAVING, then SAVED or
								// ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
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

				// save playlist to file
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1600117586_6e8abf8535_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
