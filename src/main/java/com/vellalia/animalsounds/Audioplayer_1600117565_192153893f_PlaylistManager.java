/*
 * Background intent service that loads, expands and saves playlists one intent at a time and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file through PlaylistLoader and checks its age, expand builds a fuller playlist from
 * four string-array resources through PlaylistExpander, and save writes the current playlist. The
 * last loaded or expanded playlist is kept in a static field shared with static callers. Each
 * status change is written to private shared preferences, so the static isLoading, isBusy and
 * isExpanding queries can read it without an instance. Cancel is handled in onStartCommand, which
 * runs before the intent reaches the worker queue.
 */
package com.vellalia.animalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.vellalia.animalsounds.Playlist.PlaylistExpander;
import com.vellalia.animalsounds.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600117565_192153893f_PlaylistManager
		extends IntentService {
	public Audioplayer_1600117565_192153893f_PlaylistManager() {
		super("Audioplayer_1600117565_192153893f_PlaylistManager");
	}
	
	public static final String PREFIX = "com.vellalia.animalsounds.Audioplayer_1600117565_192153893f.PlaylistManager.";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Extras use a shorter prefix than actions and broadcasts, so senders must use these constants
	 * rather than build keys from PREFIX.
	 */
	public static final String EXTRA_PREFIX = "com.vellalia.animalsounds.PlaylistManager.extra.";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. Used only when a load intent has no max-age
	 * extra. createLoadIntent sends 0 instead, which turns the age check off.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Set by a successful load or expand and read by expand and save. It is static, so it outlives
	 * the service instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns null when the read is cancelled, fails, is stale or the file is missing. Every null
	 * path except cancel sets a status first.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist p;

		// Stored in the field rather than a local, so onStartCommand and onDestroy can cancel this
		// read while it runs.
		loader = new PlaylistLoader();
		if (loader == null) {
			p = null;
		}
		else {
			try {
				final long ageMillis;
				final long currentTimestamp;

				// Taken before the load, so the time spent reading is not added to the file's age.
				currentTimestamp = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled read sets no status here; onHandleIntent sees the cancelled loader
				// and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					p = null;
				}
				else {
					ageMillis = currentTimestamp - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago,
					// the age is over the limit and the result is STALE. A negative age, meaning a
					// timestamp in the future, is also stale, and a maxAgeMillis of 0 or less
					// skips the check.
					if (0 < maxAgeMillis && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					}
					else {
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				p = null;
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				p = null;
			}
		}
		return p;
	}

	private static final String KEY_PREFIX = "com.vellalia.animalsounds.Audioplayer_1600117565_192153893f.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the status under the key "STATUS". The running
	 * service and the static queries share it.
	 */
	private static final String PREFS_NAME = "com.vellalia.animalsounds.Audioplayer_1600117565_192153893f.PlaylistManager";

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context. It
	 * returns UNKNOWN when nothing has been saved, and valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {

		final PlaylistStatus status;

		status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs;

		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * broadcastError and the not-loaded broadcast send this field's name, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile. It
	 * is only ever set to true, so after a cancel, later load and expand intents on this instance
	 * also report as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist or a null or empty filename fails at once. Otherwise the status goes to
		// SAVING and then SAVED, or to ERROR_SAVING on an IOException, and a broadcast follows
		// each outcome.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy now sees a saving loader, which it leaves
			// running while the status is SAVING.
			loader = new PlaylistLoader(p);

			if (loader == null) {}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}

				catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first and then persists it, so broadcasts from this thread and static
	 * queries report the same status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent i;

		i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(i);
	}

	private void saveStatus(final String statusKey, final PlaylistStatus status) {
		final SharedPreferences prefs;

		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor;

			editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell the failures apart. The
	 * filename and playlist id are added only when they are known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i;

		i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status;

		status = getStatus(context);

		return PlaylistStatus.EXPANDING == status;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status;

		status = getStatus(context);

		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	/**
	 * LOADING does not count as busy.
	 */
	static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus status;

		status = getStatus(context);

		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i;

		i = new Intent(ACTION_LOAD, null, context, Audioplayer_1600117565_192153893f_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever
		// its age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper needs it, and onHandleIntent only runs after
		// onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so destroying the service does not end a save
		// part-way.
		if (PlaylistStatus.SAVING != status) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		final Playlist p;
		
		
		if (intent != null) {
			final String action;

			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				final String filename;
				final long maxAgeMillis;
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					p = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the read, so a cancelled load reports
					// CANCELLED_LOADING even if the read finished.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p == null) {
						final Intent i;

						i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(i);
					}
					else {
					if (p != null) {
						final Intent i;

						i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before broadcasting, so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = p;

						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(i);
					}
					}
				}
				
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				final String playlistId;
				setStatus(PlaylistStatus.EXPANDING);

				// Expand works on whatever a load or an earlier expand left in currentPlaylist, so
				// one of them must have succeeded first.
				p = currentPlaylist;

				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = p.id;
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;
					final String filename;
					final boolean save;
					Playlist expandedPlaylist;

					expandedPlaylist = null;
					// All four array resource ids are required; a missing extra leaves 0, which
					// Resources does not resolve.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename. An empty name turns saving off, while
					// a missing name passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before this point returns without reading any
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p == null) {
					}
					else {
						final Resources r;

						r = getResources();

						if (r == null) {}
						else {
							expander = new PlaylistExpander(p.id, p.name);

							if (expander == null) {}
							else {
								final String[] files;
								final String[] titles;
								final String[] descriptions;
								final String[] trackTypes;

								files = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								trackTypes = r.getStringArray(trackTypesResId);

								// Metadata is copied from the source playlist so that the expanded
								// playlist keeps it.
								expander.category = p.category;
								expander.author = p.author;
								expander.description = p.description;
								expander.version = p.version;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the null result, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}
					else {

						// The order is status, AudioService notice, currentPlaylist and broadcast,
						// then the optional save. The save therefore writes the expanded playlist,
						// and its SAVING status follows EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent i;

							i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							localBroadcastManager.sendBroadcast(i);
						}

						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}

					}
					
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist. A missing filename extra ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null) {
			final String action;

			action = intent.getAction();

			// Runs on the main thread as the intent arrives, so it can mark the running loader or
			// expander as cancelled while the worker is busy. The cancel intent is still queued
			// afterwards, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
