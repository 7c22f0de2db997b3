package com.vellalia.animalsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.vellalia.animalsounds.CacheItem.ItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {

    /**
     * Receives broadcasts from {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final boolean isCurrent;

            // Check to see if this was initiated by the currently active cache.
            final String cacheFilename = intent.getStringExtra("com.vellalia.animalsounds.extra.AUDIO_CACHE_FILENAME");

            // A download started while no file was current carries "" and matches an empty
            // currentFileName, so it still counts as current.
            if ((cacheFilename != null) && (cacheFilename.equals(currentFileName))) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }

            if ("com.vellalia.animalsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download is starting.
                final String uri = intent.getStringExtra("com.vellalia.animalsounds.extra.FROM_URI");

                // Only process items recognized by this cache.
                if ((uri != null) && (uri.length() > 0)) {

                    // An item is handled if its download was started for the current cache or if
                    // the current cache already knows the uri. Anything else is ignored by this
                    // branch.
                    if (isCurrent || cache.contains(uri)) {

                        final String path = intent.getStringExtra("com.vellalia.animalsounds.extra.TO_PATH");

                        cache.setState(uri, ItemState.DOWNLOADING);

                        // pendingDownloads is a set, so adding a uri that startDownload() already
                        // added has no effect.
                        addPendingDownload(uri);

                        // Forward this as an audio cache broadcast.
                        broadcastDownloading(uri, path);
                    }
                }
            }

            if ("com.vellalia.animalsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download has succeeded.
                final String uri = intent.getStringExtra("com.vellalia.animalsounds.extra.FROM_URI");

                // Only process items recognized by this cache.
                if ((uri != null) && (uri.length() > 0)) {

                    if (isCurrent || cache.contains(uri)) {

                        final String path = intent.getStringExtra("com.vellalia.animalsounds.extra.TO_PATH");

                        // A downloaded item is pinned. deleteFile() unpins it again.
                        cache.setPinned(uri, true);
                        cache.setState(uri, ItemState.DOWNLOADED);

                        // If this came from an autoplay, send the associated intent.
                        final boolean autoPlay = intent.getBooleanExtra("com.vellalia.animalsounds.extra.AUTOPLAY", false);

                        // The autoplay intent is sent before the cache broadcasts go out. A
                        // PendingIntent that has been cancelled is skipped.
                        if (autoPlay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.vellalia.animalsounds.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();

                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignored.
                                }
                            }
                        }

                        // Downloads tagged with the current cache always count as pending. Their
                        // completion therefore always releases a foreground hold, even when this
                        // service never added them to pendingDownloads.
                        boolean wasPending = isCurrent;

                        if (isPending(uri)) {
                            wasPending = true;
                        }

                        // Ensure this item is removed from the pending downloads list.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Forward this as an audio cache broadcast.
                        broadcastDownloaded(uri, path);

                        if (wasPending) {
                            // Balances one startForegroundNotification() call. The count is
                            // clamped at zero because finish events can arrive for downloads that
                            // never raised it, such as ones tagged with the current cache name but
                            // started elsewhere.
                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // The save starts while the service is still in the foreground.
                                // stopForeground(true) then also removes the progress
                                // notification.
                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // If this belongs to a file other than the currently cached one, then
                    // request the AudioCacheUpdater service to apply it.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.vellalia.animalsounds.extra.TO_PATH");

                        // Only a result for another, named cache is handed off. If the filename,
                        // uri or path is missing or empty, the result is dropped without any
                        // broadcast.
                        if ((cacheFilename != null) && !cacheFilename.isEmpty() &&
                            (uri != null)           && !uri .isEmpty() &&
                            (path != null)          && !path.isEmpty()) {
                            // The updater is started with startForegroundService(), so on API 26
                            // and later it must call startForeground() soon after it starts.
                            Intent updateIntent = new Intent(
                                "com.vellalia.animalsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class
                            );

                            if (intent != null) {
                                // All original extras are copied first so that AUTOPLAY and
                                // AUTOPLAY_INTENT travel to the updater. The three puts below then
                                // overwrite any extras with the same names.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.vellalia.animalsounds.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.vellalia.animalsounds.extra.KEY",  uri);
                            updateIntent.putExtra("com.vellalia.animalsounds.extra.PATH", path);

                            // Convert to foreground service.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.vellalia.animalsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download is continuing.
                final String uri = intent.getStringExtra("com.vellalia.animalsounds.extra.FROM_URI");

                // Only process items recognized by this cache.
                if ((uri != null) && (uri.length() > 0)) {

                    if (isCurrent || cache.contains(uri)) {
                        final long progress = intent.getLongExtra("com.vellalia.animalsounds.extra.PROGRESS_BYTES", 0);
                        // Both byte counts are cast to int for setProgress(). Values above
                        // 2,147,483,647 wrap, so a total of 3,000,000,000 becomes -1,294,967,296.
                        // A missing extra reads as 0.
                        final long size     = intent.getLongExtra("com.vellalia.animalsounds.extra.TOTAL_BYTES",    0);
                        String    path      = intent.getStringExtra("com.vellalia.animalsounds.extra.TO_PATH");

                        // Parse and display the filename for the UI.
                        if (path == null) {
                            path = "";

                        } else {
                            String filename = path;

                            // Keeps only the last path segment, so "a/b/dog.mp3" is shown as
                            // "dog.mp3". A backslash is searched for only when there is no forward
                            // slash. A name with no separator is shown unchanged.
                            int pos = filename.lastIndexOf('/');

                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }

                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }

                            path = filename;
                        }

                        // Reinitialize the notification.
                        Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) size, (int) progress, false)
                            .build();

                        // Posting with the id used by startForeground() replaces the foreground
                        // notification in place. The builder is shared, so this text and progress
                        // stay on it for later builds until they are overwritten.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.vellalia.animalsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download has been cancelled.
                final String uri = intent.getStringExtra("com.vellalia.animalsounds.extra.FROM_URI");

                // Only process items recognized by this cache.
                if ((uri != null) && (uri.length() > 0)) {

                    if (isCurrent || cache.contains(uri)) {

                        cache.setState(uri, ItemState.CANCELLED);

                        // Only a download that is pending or tagged with the current cache
                        // releases a foreground hold. Other cancellations only update the item
                        // state.
                        if (isCurrent || isPending(uri)) {
                            // Ensure this item is removed from the pending downloads list.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.vellalia.animalsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download has encountered an error.
                final String uri = intent.getStringExtra("com.vellalia.animalsounds.extra.FROM_URI");

                // Only process items recognized by this cache.
                if ((uri != null) && (uri.length() > 0)) {

                    if (isCurrent || cache.contains(uri)) {

                        cache.setState(uri, ItemState.ERROR);

                        // Get the error details.
                        String message = intent.getStringExtra("com.vellalia.animalsounds.extra.ERROR_MESSAGE");

                        // The AudioCache ERROR broadcast comes in three shapes. Here the
                        // downloader's message travels in FILE with no ERROR_MESSAGE.
                        // broadcastError() sends an empty FILE. broadcastErrorMessage() sends both
                        // FILE and ERROR_MESSAGE. Receivers must handle all three.
                        if ((message != null) && (message.length() > 0)) {
                            // Forward the message as the file of an audio cache error broadcast.
                            final Intent errorIntent = new Intent();

                            errorIntent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.vellalia.animalsounds.extra.FILE", message);

                            localBroadcastManager.sendBroadcast(errorIntent);

                        } else {
                            broadcastError();
                        }

                        // Same release rule as for cancellations: only a pending or current
                        // download lowers the foreground count.
                        if (isCurrent || isPending(uri)) {
                            // Ensure this item is removed from the pending downloads list.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.vellalia.animalsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Cache has been saved to a file.
                final String filename = intent.getStringExtra("com.vellalia.animalsounds.extra.FILENAME");

                // Only the save this service started is acted on. Results for other filenames are
                // ignored, so they cannot clear pendingSaveFileName.
                if ((filename != null) && (filename.equals(pendingSaveFileName))) {
                    // This timestamp is what makes hasUnsavedChanges() false until the next
                    // change. Cancelled and failed saves leave it untouched, so the cache stays
                    // marked as unsaved.
                    lastSavedTime = System.currentTimeMillis();

                    // Forward this as an audio cache broadcast.
                    broadcastSaved(filename);

                    // No longer processing the pending file.
                    pendingSaveFileName = "";

                    // Start a queued load request, if any.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // A queued load waits until the outstanding save has ended, whatever its
                        // outcome.
                        startLoading(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }

            if ("com.vellalia.animalsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Save has been cancelled.
                final String filename = intent.getStringExtra("com.vellalia.animalsounds.extra.FILENAME");

                // A cancelled save leaves lastSavedTime unchanged. The next save-if-changed will
                // try again.
                if ((filename != null) && (filename.equals(pendingSaveFileName))) {
                    // Forward this as an audio cache broadcast.
                    broadcastCancelled(filename);

                    // No longer processing the pending file.
                    pendingSaveFileName = "";

                    // Start a queued load request, if any.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }

            if ("com.vellalia.animalsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Save has encountered an error.
                final String filename = intent.getStringExtra("com.vellalia.animalsounds.extra.FILENAME");

                if ((filename != null) && (filename.equals(pendingSaveFileName))) {
                    broadcastError();

                    // No longer processing the pending file.
                    pendingSaveFileName = "";

                    // Start a queued load request, if any.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.vellalia.animalsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Cache has been loaded from a file.
                final String filename = intent.getStringExtra("com.vellalia.animalsounds.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.vellalia.animalsounds.extra.MERGE_AND_DELETE", false);

                    // In merge mode the loaded cache, found in the registry under its own
                    // filename, absorbs the current cache and becomes current. Its file is then
                    // deleted and its name is retired.
                    if (mergeAndDelete) {
                        // Merge the loaded cache with the current one and delete its file.
                        boolean mergeSucceeded = false;

                        // Only merge if this is not the current cache.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName)) {
                            AudioCacheMap mergedCache = getCache(filename);

                            if (mergedCache != null) {
                                // Ensure this entry is registered in the cache.
                                if (mergedCache != null) {
                                    mergedCache.removalListener = cacheRemovalListener;
                                    mergedCache.statusListener  = cacheStatusListener;

                                    if ((mergedCache != cache) && (cache != null)) {
                                        // The direction matters: entries of the old current cache
                                        // are merged into the loaded one, not the other way round.
                                        mergedCache.merge(cache);
                                    }

                                    // From here on, the loaded object is the current cache and
                                    // stays registered under the current name. Removing its old
                                    // key below therefore does not drop it.
                                    cache = mergedCache;

                                    // Register the merged cache using the current filename.
                                    registerCache(currentFileName, cache);
                                }

                                // getFileStreamPath() resolves the name inside the app's private
                                // files directory.
                                final File cacheFile = getFileStreamPath(filename);

                                final String cachePath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Nothing to do once the merged file is deleted.
                                        }
                                    }).execute(cachePath);
                                }

                                // The name is retired even if the asynchronous delete has not
                                // finished or fails. Later mergeAndDelete() calls for it are
                                // skipped.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
                                    cacheRegistry.remove(filename);
                                }

                                mergeSucceeded = true;
                            }
                        }

                        // Setting lastChangeTime makes the merged result count as unsaved, so the
                        // next save-if-changed writes it under the current name.
                        if (mergeSucceeded) {
                            // Mark that the cache has been modified.
                            lastChangeTime = System.currentTimeMillis();

                            // Forward this as an audio cache broadcast.
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only process if this entry is still the current filename.
                        if (filename.equals(currentFileName)) {
                            // Switch to the loaded cache, merging the current one into it.
                            switchCache(filename, true);

                            // No longer loading this file.
                            if (filename.equals(queuedFileName)) {
                                // switchCache() was called with merge set to true, so entries the
                                // in-memory cache gained while the file was loading are kept in
                                // the loaded cache.
                                queuedFileName = "";
                            }

                            // Mark that the cache has been modified.
                            lastChangeTime = System.currentTimeMillis();

                            // Forward this as an audio cache broadcast.
                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }

            }

            if ("com.vellalia.animalsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Load has been cancelled.
                final String filename = intent.getStringExtra("com.vellalia.animalsounds.extra.FILENAME");

                if (filename != null) {
                    // Only the load this service is tracking is reported as cancelled.
                    if (filename.equals(loadingFileName)) {
                        // Forward this as an audio cache broadcast.
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.vellalia.animalsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Cache file was not found.
                final String filename = intent.getStringExtra("com.vellalia.animalsounds.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.vellalia.animalsounds.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is not reported to the user. It is only marked so
                // that it is never requested for merging again.
                if (mergeAndDelete) {
                    // Skip this file in future merge requests.
                    markNotFound(AudioCacheService.this, filename);

                } else if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastError();

                    // No longer processing the pending file.
                    loadingFileName = "";
                }
            }

            if ("com.vellalia.animalsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Load has encountered an error.
                final String filename = intent.getStringExtra("com.vellalia.animalsounds.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.vellalia.animalsounds.extra.MERGE_AND_DELETE", false);

                // Failures while merging are not reported. Only a failed load of the file being
                // switched to raises an error.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();

                        // No longer processing the pending file.
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.vellalia.animalsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.vellalia.animalsounds.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.vellalia.animalsounds.extra.PATH");

                    // If this came from an autoplay, send the associated intent.
                    final boolean autoPlay = intent.getBooleanExtra("com.vellalia.animalsounds.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.vellalia.animalsounds.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();

                            } catch (PendingIntent.CanceledException ex) {
                                // Ignored.
                            }
                        }
                    }

                    // An updater result always produces a DOWNLOADED broadcast. Only a key tracked
                    // as pending also releases a foreground hold.
                    final boolean wasPending = isPending(key);

                    if (wasPending) {
                        // Ensure this item is removed from the pending downloads list.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Forward this as an audio cache broadcast.
                        broadcastDownloaded(key, path);

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // Forward this as an audio cache broadcast.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.vellalia.animalsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.vellalia.animalsounds.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // A cancelled update sends no broadcast of its own. It only releases a pending
                    // foreground hold.
                    if (isPending(key)) {
                        // Ensure this item is removed from the pending downloads list.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.vellalia.animalsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.vellalia.animalsounds.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // A failed update sends no broadcast of its own. It only releases a pending
                    // foreground hold.
                    if (isPending(key)) {
                        // Ensure this item is removed from the pending downloads list.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Default cache size.
     */
    static int defaultCacheSize() {
        // This one value is the size of every cache this service creates.
        return 1024;
    }

    /**
     * Registers a cache under the specified filename, or unregisters it if the cache is null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored, and a null cache unregisters the name. The registry is
        // static, so it outlives a single service instance and is shared by everything in the
        // process.
        if ((filename != null) && (filename.length() > 0)) {
            // Create the registry map as necessary.
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    // Register/overwrite the cache in the registry.
                    cacheRegistry.put(filename, cache);
                } else {
                    // Remove the associated cache from the registry.
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns a registered cache.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, for an unknown name, or before any cache has been
        // registered.
        AudioCacheMap result = null;

        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(filename);
            }
        }

        return result;
    }

    /**
     * Marks the specified filename in shared preferences as not found, so that it is no longer
     * requested for merging.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && !filename.isEmpty()) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE
            );

            if (sharedPrefs != null) {
                final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

                if (sharedPrefsEditor != null) {
                    // The key is "notfound_" followed by the filename, the same key
                    // mergeAndDelete() reads. apply() writes to disk asynchronously, but reads
                    // through SharedPreferences see the value at once.
                    sharedPrefsEditor.putBoolean("notfound_" + filename, true);

                    sharedPrefsEditor.apply();
                }
            }
        }
    }

    /**
     * Foreground notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keeps track of how many times this service has called startForeground().
     */
    private int foregroundCount;

    /**
     * Hook for posting notifications.
     */
    private NotificationManager notificationManager;

    /**
     * Registry of internal caches.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Local broadcast manager for sending and receiving messages to and from other components of
     * this application.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receiver for saving the cache updates.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver for loading the cache updates.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receiver for updating the cache with downloaded files.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receiver for managing downloads to the cache.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the current cache file.
     */
    private String currentFileName = "";

    /**
     * Identifies the filename of a queued cache load request.
     */
    private String queuedFileName = "";

    /**
     * Identifies the filename of a pending cache save request.
     */
    private String pendingSaveFileName;

    /**
     * Identifies the filename of a pending cache load request.
     */
    private String loadingFileName;

    /**
     * Timestamp of the last cache change.
     */
    private long lastChangeTime;

    /**
     * Timestamp of the last cache save, if any.
     */
    private long lastSavedTime;

    /**
     * Holds the uris whose completion must release a foreground hold. It is null whenever it would
     * be empty, so every reader goes through isPending() or checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Processes cache removal results.
     */
    private AudioCacheMap.RemovalListener cacheRemovalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onRemoved(String key, String path, boolean result) {
            if (result) {
                // Forward this as an audio cache broadcast.
                broadcastDeleted(key, path);

            } else {
                // The path is formatted into the localized message. The key goes out in FILE.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Core cache of the currently selected file.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheRemovalListener);

    /**
     * Registers for status changes on the current cache.
     */
    private CacheApi.StatusListener cacheStatusListener = new StatusListener() {
        // Every status change the cache reports marks it as changed, so the next save-if-changed
        // writes it. The change is forwarded both as a local broadcast and to statusListener.
        @Override
        public void onStatusChanged(String key, ItemState status) {
            // Mark that the cache has been modified.
            lastChangeTime = System.currentTimeMillis();

            // Forward this as an audio cache broadcast.
            final Intent intent = new Intent();

            intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.vellalia.animalsounds.extra.STATUS", status.name());
            intent.putExtra("com.vellalia.animalsounds.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Registers for status changes on the audio caches.
     */
    private CacheApi.StatusListener statusListener;

    /**
     * Saves the current cache, but only if data has changed.
     */
    private void saveCurrentIfChanged() {

        if (hasUnsavedChanges()) {
            // Start saving this cache if it has changed.
            // The cache is saved under currentFileName. With no current name, startSaver() ignores
            // the request.
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Dynamically builds a {@link NotificationCompat.Builder} for the foreground or returns an existing one,
     * and initializes it with the basic information required for this service.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel created in onCreate(). On API 26
            // and later a notification on an unknown channel is not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }

        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {

        // Each call is counted so that the receivers leave the foreground state only after the
        // last outstanding download has ended. Every call uses the same notification id, so only
        // one notification is shown.
        foregroundCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current cache under the specified filename.
     *
     * @param filename - The filename of the cache to save.
     */
    private void saveCache(String filename) {

        // Registers the current cache under the given name before saving it. This can leave one
        // cache object registered under two names.
        startSaver(filename, cache);
    }

    private void addPendingDownload(String uri) {
        // The set is created lazily and reset to null by the receivers once it is emptied.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Loads the specified cache.
     */
    void startLoading(String filename) {

        // A second request for the file that is already loading is dropped. Null and empty names
        // are ignored.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.vellalia.animalsounds.extra.FILENAME", filename);

            // Set the LOADING state before starting the loader service, to ensure that the request is
            // not processed twice.
            loadingFileName = filename;

            startService(intent);

            // No longer queued for loading.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Asks the {@link FileDownloader} to download a file into the cache.
     *
     * @param uri - The download URI.
     * @return {@code true} if the file is being downloaded or is already in the cache.
     */
    @Override
    public boolean download(String uri) {

        return startDownload(uri, false, false, null);
    }

    /**
     * Asks the {@link FileDownloader} to download a file into the cache.
     *
     * @param uri - The download URI.
     * @param overwrite - {@code true} if the item should be downloaded even if it is already in the cache.
     * @param autoplay - {@code true} if audio associated with this request should be played immediately
     *                 after this request has cached it, false otherwise.
     * @param pendingIntent - PendingIntent associated with this request, if any.
     * @return {@code true} if the file is being downloaded or is already in the cache.
     */
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay,
            PendingIntent pendingIntent) {

        // A uri that is already pending returns true without another startForeground(). This keeps
        // the count in step with the downloads that will finish.
        if (isPending(uri)) {
            return true;
        }

        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            // Check to see if the file is already in the cache.  Just report success if it is.
            if (!overwrite && cache.hasFile(uri)) {
                String path = cache.getFilePath(uri);

                final File file = new File(path);

                // If the cache records a file that has since vanished from disk, execution falls
                // through and the file is downloaded again.
                if (file.exists()) {
                    // Since we are not downloading again, set it to ready now.
                    cache.setState(uri, CacheItem.ItemState.READY);

                    // Forward this as an audio cache broadcast.
                    broadcastAlreadyInCache(uri, path);

                    return true;
                }
            }

            // Ignore the request if network is not available.
            if (!NetworkChecker.isAvailable()) {
                return false;
            }

            // Convert to a foreground service to display a download progress notification. Each
            // call to startForeground() is counted and balanced when the download finishes.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            // QUEUED is set before the downloader starts, so cancelDownload() accepts the uri
            // right away.
            cache.setState(uri, CacheItem.ItemState.QUEUED);

            // Ensure that the target directory exists.
            final File dir = new File(cache.getDirectory());

            dir.mkdirs();

            String tempPath = cache.createTempPath(uri);

            cache.setTempPath(uri, tempPath);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.vellalia.animalsounds.extra.FROM_URI", uri);
            // The downloader is given the final path. The temp path is only recorded in the cache
            // entry.
            intent.putExtra("com.vellalia.animalsounds.extra.TO_PATH", cache.getFilePath(uri));
            intent.putExtra("com.vellalia.animalsounds.extra.ACCEPT_HEADER", "audio/*");

            intent.putExtra("com.vellalia.animalsounds.extra.AUTOPLAY", autoplay);

            // Include the cache filename so that the result can be forwarded to the correct cache.
            intent.putExtra("com.vellalia.animalsounds.extra.AUDIO_CACHE_FILENAME", currentFileName);

            // Add the current timestamp so that concurrent cancel requests can be filtered.
            intent.putExtra("com.vellalia.animalsounds.extra.TIMESTAMP", System.currentTimeMillis());

            if (pendingIntent != null) {
                intent.putExtra("com.vellalia.animalsounds.extra.AUTOPLAY_INTENT", pendingIntent);
            }

            intent.putExtra("com.vellalia.animalsounds.extra.OVERWRITE", false);

            // Reject HTML responses.
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");

            intent.putStringArrayListExtra("com.vellalia.animalsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            startService(intent);

            // Track all pending downloads.
            addPendingDownload(uri);

            return true;
        }

        return false;
    }

    /**
     * Cancels the download of the specified uri if it is queued or downloading.
     */
    @Override
    public void cancelDownload(String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            ItemState state = cache.getState(uri);

            // Only queued or downloading items can be cancelled. Their state changes later, when
            // the downloader's CANCELLED broadcast arrives.
            if ((state == ItemState.QUEUED) || (state == ItemState.DOWNLOADING)) {
                final Intent intent = new Intent("com.vellalia.animalsounds.FileDownloader.action.CANCEL", null,
                       getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.vellalia.animalsounds.extra.FROM_URI", uri);

                // Include the current timestamp so that concurrent cancel requests can be filtered.
                intent.putExtra("com.vellalia.animalsounds.extra.TIMESTAMP", System.currentTimeMillis());

                // Include the current cache filename.
                intent.putExtra("com.vellalia.animalsounds.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns the base directory for this cache.
     */
    public String getCacheDirectory() {
        String result = "";

        if (cache != null) {
            result = cache.getDirectory();
        }

        return result;
    }

    /**
     * Handles initiating a delete operation.
     */
    @Override
    public boolean deleteFile(final String uri) {
        boolean result = false;

        // Returns false when the cache has no file for the uri. A true result
        // means only that the request was accepted. A real delete reports later through a DELETED
        // or ERROR broadcast.
        if ((cache != null) && (uri != null) && (uri.length() > 0)
                && cache.hasFile(uri))  {

            final String path = cache.getFilePath(uri);

            // An empty path still returns true without touching the entry.
            if ((path != null) && (path.length() > 0)) {
                // Only go to the background if the specified file actually exists.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // Set the file as no longer pinned.
                                cache.setPinned(uri, false);

                                // Set this file into the ready state.
                                cache.setState(uri, ItemState.READY);

                                // Forward this as an audio cache broadcast.
                                broadcastDeleted(uri, path);

                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // Since the file did not exist, just reset the entry.

                    // Set the file as no longer pinned.
                    cache.setPinned(uri, false);

                    // Set this file into the ready state.
                    cache.setState(uri, ItemState.READY);
                }
            }

            // If the file was missing, the entry has already been reset above and no DELETED
            // broadcast is sent.
            result = true;
        }

        return result;
    }

    /**
     * Returns the {@link CacheItem} that corresponds to the specified uri.
     *
     * @param uri - The download uri of interest.
     * @return The associated cache item, or an empty item if there is no cache.
     */
    @Override
    public CacheItem getCacheItem(String uri) {

        if (cache != null) {
            return cache.getItem(uri);
        }

        return CacheItem.empty();
    }

    /**
     * Sets the state of the specified cache item.
     *
     * @param uri - The download uri of interest.
     * @param state - The state associated with the cache item.
     */
    @Override
    public void setItemState(String uri, ItemState state) {

       if (cache != null) {
           cache.setState(uri, state);
       }
    }

    /**
     * Sets whether the specified cache item is pinned.
     *
     * @param uri - The download uri of interest.
     * @param pinned - {@code true} to pin the item.
     */
    @Override
    public void setItemPinned(String uri, boolean pinned) {

        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    /**
     * Updates the progress and state of the specified item.
     *
     * @param uri - The download uri of interest.
     */
    @Override
    public void updateItem(final String uri, final int progress, final ItemState state) {

        if (cache != null) {
            cache.updateItem(uri, progress, state);
        }
    }

    @Override
    public void setProgress(String uri, int progress) {

        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Returns whether the current cache contains an entry for the specified uri.
     *
     * @param uri - URI whose local file may be in the cache.
     * @return {@code true} if the uri is in the cache, false otherwise.
     */
    @Override
    public boolean isInCache(String uri) {

        if (cache != null) {
            return cache.contains(uri);
        }

        return false;
    }

    /**
     * Returns whether the current cache has a file for the specified uri.
     *
     * @param uri - URI whose local file may be in the cache.
     * @return {@code true} if the cache has a file for the uri, false otherwise.
     */
    @Override
    public boolean hasFile(String uri) {

        if (cache != null) {
            return cache.hasFile(uri);
        }

        return false;
    }

    /**
     * Returns the local file path associated with the specified URI in the current cache.
     * Returns an empty string if there is no cache.
     *
     * @param uri - URI whose local file may be in the cache.
     * @return Local file path of the uri.
     */
    @Override
    public String getFilePath(String uri) {

        if (cache != null) {
            return cache.getFilePath(uri);
        }

        return "";
    }

    /**
     * Returns the temporary file path associated with the specified URI in the current cache.
     * Returns an empty string if there is no cache.
     *
     * @param uri - URI whose temporary file may be in the cache.
     * @return Temporary file path of the uri.
     */
    public String getTempPath(String uri) {

        if (cache != null) {
            return cache.getTempPath(uri);
        }

        return "";
    }

    /**
     * Broadcasts an "already in cache" notification.
     */
    void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();

        intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vellalia.animalsounds.extra.FROM_URI", uri);
        intent.putExtra("com.vellalia.animalsounds.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a generic error notification.
     */
    void broadcastError() {
        final Intent intent = new Intent();

        intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vellalia.animalsounds.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error notification for the specified file with the specified message.
     */
    void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();

        intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vellalia.animalsounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.vellalia.animalsounds.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a downloading notification.
     */
    void broadcastDownloading(String from, String to) {
        final Intent intent = new Intent();

        intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vellalia.animalsounds.extra.FROM_URI", from);
        intent.putExtra("com.vellalia.animalsounds.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a downloaded notification.
     */
    void broadcastDownloaded(String from, String to) {
        final Intent intent = new Intent();

        intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vellalia.animalsounds.extra.FROM_URI", from);
        intent.putExtra("com.vellalia.animalsounds.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a deleted notification.
     */
    void broadcastDeleted(String from, String to) {
        final Intent intent = new Intent();

        intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vellalia.animalsounds.extra.FROM_URI", from);
        intent.putExtra("com.vellalia.animalsounds.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a saved notification for the specified cache filename.
     */
    void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vellalia.animalsounds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a loaded notification for the specified cache filename.
     */
    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vellalia.animalsounds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a cancelled notification for the specified cache filename.
     */
    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.vellalia.animalsounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.vellalia.animalsounds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns whether or not the specified uri is pending download.
     *
     * @param uri - URI whose local file may be pending.
     * @return {@code true} if the uri is pending download, false otherwise.
     */
    boolean isPending(String uri) {
        // Safe to call with a null uri or before any download has been tracked.
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }

    /**
     * Sets the current cache file.
     * <p>
     * If there is a current file, the current cache is registered and saved under its name first.
     * The cache registered for the new filename then becomes current; if none is registered,
     * a new cache is created and loaded from the file.
     *
     * @param filename - Name of the cache to switch to.
     */
    public void setCurrentFile(String filename) {

        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0) {
            // Handle saving the current cache (if any) and initializing the new cache.
            if (cache != null) {
                // Ignore if this is the current entry.
                if (filename.equals(currentFileName)) {
                    return;
                }

                // A named current cache is registered and saved under its own name and is not
                // merged into the new one. An unnamed cache has nowhere to be saved, so its
                // entries are merged into the new cache instead.
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    // Ensure the currently active cache is also registered.
                    registerCache(currentFileName, cache);

                    saveCache(currentFileName);
                } else {
                    // No current file; switch caches, merging the current one into the new one.
                    switchCache(filename, true);

                    return;
                }
            }

            // Switch to the new cache without merging.
            switchCache(filename, false);
        }
    }

    /**
     * Asks the {@link AudioCacheLoader} to load the specified cache file, merge it into the
     * current cache and delete it, unless the file was marked as not found or is the current one.
     *
     * @param filename - Name of the cache file to merge.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            final SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPrefs != null) {
                // Names retired by markNotFound() are never requested again.
                notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
            }

            // The current file is excluded because a merge ends by deleting the loaded file.
            if (!notFound && !filename.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.vellalia.animalsounds.extra.FILENAME", filename);
                intent.putExtra("com.vellalia.animalsounds.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Triggers a save of the given cache under the specified filename.
     */
    private void startSaver(String filename, AudioCacheMap saveCache) {

        if ((filename != null) && (filename.length() > 0) && (saveCache != null)) {
            // If the filename to be saved is already the active pending save,
            // ignore the request.
            if (filename.equals(pendingSaveFileName)) {
                // A repeat save of the same name while one is running is dropped.
                // pendingSaveFileName is cleared by the saver's SAVED, CANCELLED or ERROR
                // broadcast.
                return;
            }

            // Register the given cache with the specified filename prior to saving.
            registerCache(filename, saveCache);

            // The saver is started with startForegroundService(), so on API 26 and later it must
            // call startForeground() soon after it starts.
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.vellalia.animalsounds.extra.FILENAME", filename);

            // Set the SAVING state before starting the saver service, to ensure that the request is
            // not processed twice.
            pendingSaveFileName = filename;

            // Convert to foreground service.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the cache registered for the given filename current.
     * <p>
     * If no cache is registered, a new empty cache is created, registered and loaded from the file.
     *
     * @param filename - The filename associated with the cache.
     * @param merge - {@code true} to merge the previous cache into the registered one.
     */
    private void switchCache(String filename, boolean merge) {

        AudioCacheMap newCache = getCache(filename);

        // No cache is registered for this name, so a fresh empty one is registered and filled by
        // the loader. The merge flag has no effect on this path.
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheRemovalListener);

            cache.statusListener  = cacheStatusListener;

            // Register the new cache using the new filename.
            registerCache(filename, cache);

            startLoading(filename);
        } else {
            // Attach the listeners to the registered cache.
            newCache.removalListener = cacheRemovalListener;
            newCache.statusListener  = cacheStatusListener;

            if (merge && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }

            cache = newCache;
        }

        // This is set on both paths, so downloads started afterwards are tagged with the new name.
        currentFileName = filename;
    }

    /**
     * Returns whether or not there are unsaved changes in the current cache.
     *
     * @return {@code true} if there are unsaved changes in the cache, false otherwise.
     */
    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so nothing is unsaved until the first change. For example, a
        // change at 1,000 ms and a save at 1,500 ms give false; a change at 2,000 ms then gives
        // true.
        return lastChangeTime > lastSavedTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Create the notification channel for API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW
            );

            // A low-importance channel makes no sound. It is hidden on the lock screen and shows
            // no badge.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Create a local cache as necessary.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheRemovalListener);
        }

        // cacheStatusListener is initialized after cache in field order, so it cannot be passed in
        // there and is attached here.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once per instance. onDestroy() resets the fields to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellalia.animalsounds.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.vellalia.animalsounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.vellalia.animalsounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.vellalia.animalsounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.vellalia.animalsounds.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellalia.animalsounds.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.vellalia.animalsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.vellalia.animalsounds.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                pendingSaveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellalia.animalsounds.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.vellalia.animalsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.vellalia.animalsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.vellalia.animalsounds.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellalia.animalsounds.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.vellalia.animalsounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.vellalia.animalsounds.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            pendingSaveFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // The receivers are already unregistered, so this instance never sees the SAVED result of
        // this last save.
        saveCurrentIfChanged();

        if (cache != null) {
            // The cache object stays reachable through the static registry. Detaching the
            // listeners stops it from calling back into this destroyed service.
            cache.statusListener = null;
            cache.removalListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. Unknown actions are ignored.
        final String action = intent.getAction();

        if (action.equals("com.vellalia.animalsounds.AudioCache.action.START")) {
            // Do nothing.  External call to startService() to ensure that the service is running.

        } else if (action.equals("com.vellalia.animalsounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.vellalia.animalsounds.extra.FILENAME");

            // If the given filename is empty, revert to the current name (if there is one).
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null)
                    && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.vellalia.animalsounds.extra.ONLY_IF_CHANGED", false);

            // When ONLY_IF_CHANGED is false the cache is saved unconditionally. If there is no
            // name and no current file, startSaver() drops the request.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.vellalia.animalsounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.vellalia.animalsounds.extra.FILENAME");

            // If the given filename is empty, revert to the current name (if there is one).
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null)
                    && (currentFileName.length() > 0))
            {
                filename = currentFileName;
            }

            // If there is no name and no current file, startLoading() ignores the request.
            startLoading(filename);

        } else if (action.equals("com.vellalia.animalsounds.AudioCache.action.SET_ITEM")) {
            // Do nothing.

        } else if (action.equals("com.vellalia.animalsounds.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.vellalia.animalsounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.vellalia.animalsounds.extra.OVERWRITE", false);
            boolean autoPlay  = intent.getBooleanExtra("com.vellalia.animalsounds.extra.AUTOPLAY",   false);
            // The PendingIntent goes to the downloader and comes back in its result, where it is
            // sent once the file is cached.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.vellalia.animalsounds.extra.AUTOPLAY_INTENT");

            startDownload(from, overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals("com.vellalia.animalsounds.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.vellalia.animalsounds.extra.FROM_URI");

            deleteFile(from);
        }

        // Do not restart the service if it is killed.
        return START_NOT_STICKY;
    }
}
