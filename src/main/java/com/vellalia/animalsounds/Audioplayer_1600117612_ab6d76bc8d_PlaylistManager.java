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

/**
 * This IntentService handles asychronous loading, expanding and saving of playlists.
 * 
 */
public class Audioplayer_1600117612_ab6d76bc8d_PlaylistManager extends IntentService {
	
	/** The current playlist */
	private static Playlist currentPlaylist = null;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// These fields make up the current state of the PlaylistManager, managed by the various
	// sub-activities of the loading, expanding and saving process. The status is also
	// persisted to the SharedPreferences file whenever it changes.

	/** The status of the loading, expanding or saving process */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** A flag that indicates that a cancel message has been received and that we should cancel any current operation */
	private volatile boolean cancelled = false;

	/** The PlaylistLoader used to assist in loading and saving playlist files */
	private volatile PlaylistLoader loader;

	/** The PlaylistExpander used to assist in expanding playlists */
	private volatile PlaylistExpander expander;
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/** The broadcast manager for broadcasting Intents */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Handles actions passed in the Intent.
	 * 
	 * @param intent
	 *        the intent containing the request message
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Fields are declared up front and assigned per action; only the EXPAND branch reads res,
		// sourcePlaylist and the resource ids.
		String action;
		String filename;
		String playlistId;
		long maxAge;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpanding;
		Resources res = null;
		Playlist sourcePlaylist;
		Playlist playlist = null;

		// Check that the Intent contains data
		if (intent != null) {

			// Get the action from the Intent and determine what needs to be done
			action = intent.getAction();

			// Load
			if ("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.action.LOAD".equals(action)) {
				// The status is persisted before any work starts, so readStatus() in other
				// components reports LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				// Without an explicit maximum age, a playlist goes stale after one day
				maxAge = intent.getLongExtra("com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				filename = intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");

				// A null or empty filename is refused at once with ERROR_LOADING; no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled load is reported as
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist != null) {
						sendPlaylistLoaded(filename, playlist);
					} else {
						// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. The
						// STATUS extra tells receivers which.
						sendPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			}

			// Expand
			else if ("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once, so a concurrent setCurrentPlaylist() cannot
				// switch playlists mid-expand. EXPAND needs an earlier successful LOAD or
				// setCurrentPlaylist().
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied. A missing extra leaves 0, which
					// getStringArray() rejects with Resources.NotFoundException.
					filesResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.vellalia.animalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here. A null filename still passes, and
					// savePlaylist() then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.vellalia.animalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else if (sourcePlaylist != null && (res = getResources()) != null) {
						expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander takes its description, category, author and version settings
							// from the playlist being expanded.
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							expander.author = sourcePlaylist.author;
							expander.version = sourcePlaylist.version;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (playlist != null) {
						// The status is set before broadcasting, so receivers that call
						// readStatus() already see EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// This broadcast makes the expanded playlist the current one before it is
						// saved.
						sendPlaylistExpanded(playlist);
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}

			// Save
			else if ("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist() reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME"));
			}

			// Cancel
			else if ("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand()
			}

		}
	}

	/**
	 * The background code that is executed to perform the loading of the playlist
	 * 
	 * @param filename
	 *        the name of the file from which to load this playlist
	 * @param maxAge
	 *        the maximum age (in milliseconds) at which the playlist should still be considered fresh; set to -1 to specify that the playlist
	 *        should never be considered stale
	 * 
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// The age is measured from the moment loading starts, not from when it ends.
		long currentTimeMillis, age;
		Playlist playlist = null;
		loader = new PlaylistLoader();
		try {
			if (loader != null) {
				currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation the playlist stays null and the status is not changed here.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = currentTimeMillis - loader.timestamp;
					// A maxAge of 0 or less turns the age check off. Example: with maxAge
					// 86400000, a file saved 90000000 ms ago is STALE. A save time in the future
					// (age < 0) also counts as stale. In both cases no playlist is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (final FileNotFoundException fnfe) {
			// This must precede the IOException handler, since FileNotFoundException is a subclass
			// of it and would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Sends a broadcast Intent to indicate that the playlist has been loaded.
	 * 
	 * @param filename
	 *        the filename associated with the loaded playlist
	 * @param playlist
	 *        the playlist that's been loaded
	 */
	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {

			// The shared reference is updated before the broadcast, so receivers calling
			// getCurrentPlaylist() get the playlist just loaded.
			final Intent intent = new Intent();

			// The intent's action specifies what's happened
			intent.setAction("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			// The intent's category is DEFAULT
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Keep a reference to the current playlist so that it can be used locally in subsequent operations (such as expanding)
			currentPlaylist = playlist;

			intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			// Now broadcast the Intent
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sends a broadcast Intent to indicate that no playlist could be loaded from the file
	 * 
	 * @param filename
	 *        the filename from which the playlist was to be loaded
	 */
	private void sendPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		// The intent's action specifies what's happened
		intent.setAction("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		// The intent's category is DEFAULT
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the status so that the reason can be determined
		intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
		// Now broadcast the Intent
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a broadcast Intent to indicate that the playlist has been expanded
	 * 
	 * @param playlist
	 *        the playlist that's been expanded
	 */
	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();

			// The intent's action specifies what's happened
			intent.setAction("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			// The intent's category is DEFAULT
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Keep a reference to the current playlist so that it can be used locally in subsequent operations (such as saving)
			currentPlaylist = playlist;

			intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			// Now broadcast the Intent
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The background code that is executed to perform the saving of the playlist
	 * 
	 * @param playlist
	 *        the playlist to save
	 * @param filename
	 *        the filename under which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, fails before any loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			try {
				if (loader != null) {
					// SAVED and the broadcast follow only if save() returns without throwing.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				}
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}

	/**
	 * Sends a broadcast Intent to indicate that the playlist has been saved
	 * 
	 * @param filename
	 *        the filename under which the playlist has been saved
	 */
	private void sendPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		// The intent's action specifies what's happened
		intent.setAction("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.broadcast.PLAYLIST_SAVED");
		// The intent's category is DEFAULT
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
		// Now broadcast the Intent
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a broadcast Intent to indicate that the loading, expanding or saving of the playlist has resulted in an error
	 * 
	 * @param filename
	 *        the filename (if any) associated with this error
	 * @param playlistId
	 *        the playlist ID (if any) associated with this error
	 */
	private void sendError(String filename, String playlistId) {
		// STATUS comes from the field, so callers must call setStatus() before sendError().
		final Intent intent = new Intent();
		// The intent's action specifies what's happened: an error
		intent.setAction("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.broadcast.ERROR");
		// The intent's category is DEFAULT
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the status so that the precise error can be determined
		intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.STATUS", status.name());
		// Absent values are left out rather than sent as null, so receivers should test
		// hasExtra().
		if (filename != null)
			intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		// Now broadcast the Intent
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Creates an Intent that requests loading a playlist from the given file, without considering its age
	 * 
	 * @param context
	 *        the context to be used to create the Intent
	 * @param filename
	 *        the name of the file from which to load the playlist
	 * 
	 * @return the load request
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component, so only this service receives the request.
		final Intent intent = new Intent("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1600117612_ab6d76bc8d_PlaylistManager.class);
		intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.FILENAME", filename);
		// A maxAge of 0 disables the stale check, so the file loads whatever its age.
		intent.putExtra("com.vellalia.animalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Get the prefix used by PlaylistManager constants
	 * 
	 * @return the prefix for PlaylistManager constants
	 */
	public static String getPrefix() {
		// The action and broadcast names begin with this prefix; the extra keys use a shorter one.
		return "com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.";
	}

	/**
	 * Retrieve the current playlist
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist
	 * 
	 * @param playlist
	 *        the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status from the context's SharedPreferences
	 * 
	 * @param context
	 *        the context to be used to read the SharedPreferences
	 * 
	 * @return the status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		String currentStatusName;
		final SharedPreferences preferences = context.getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			currentStatusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant, so renaming a constant breaks values already persisted.
			currentStatus = PlaylistStatus.valueOf(currentStatusName);
		}
		return currentStatus;
	}

	/**
	 * Whether or not the PlaylistManager is executing a loading or expanding operation. Convenience method, returns true if it is, or false if it isn't.
	 * 
	 * @return whether or not the PlaylistManager is executing a loading or expanding operation
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted value, not the instance field, so it works without a reference to
		// the running service.
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether or not the PlaylistManager is executing an expanding operation. Convenience method, returns true if it is, or false if it isn't.
	 * 
	 * @return whether or not the PlaylistManager is executing an expanding operation
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether or not the PlaylistManager is executing either a saving or expanding operation. Convenience method, returns true if it is, or
	 * false if it isn't.
	 * 
	 * @return whether or not the PlaylistManager is executing an operation that may yield a result within the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an IntentService. Invoked by the Android OS.
	 */
	public Audioplayer_1600117612_ab6d76bc8d_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1600117612_ab6d76bc8d_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get an instance of the LocalBroadcastManager for broadcasting Intents
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If it's not currently performing a save operation, cancel the current load operation
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled only while not saving, so a save in progress is left to
			// finish.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel any expand operation that is still in progress
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If the Intent was a cancel request, then...
		if (intent != null && "com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Set the cancel flag (this will prevent further progress)
			cancelled = true;
			// Cancel the load or save operation
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stop this service
			stopSelf();
		}

		// The CANCEL Intent is still queued and later ignored by onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Notifies that the status has changed, and also persists this to the SharedPreferences so that it is maintained should the application need
	 * to restart
	 * 
	 * @param status
	 *        the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcast helpers read it. Persisting it lets other
		// components follow progress.
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	/**
	 * Saves the status in the SharedPreferences
	 * 
	 * @param key
	 *        the preference key
	 * @param status
	 *        the status to save
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = this.getSharedPreferences("com.vellalia.animalsounds.Audioplayer_1600117612_ab6d76bc8d.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is visible to readStatus() as
				// soon as setStatus() returns.
				editor.commit();
			}
		}
	}
}
