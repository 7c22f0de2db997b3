/*
 * Wraps the bound AudioCacheService for one screen. download stores one listener per uri, then
 * either starts the fetch at once or parks the uri in the waiting list until the binding arrives,
 * and onServiceConnected replays that list. Results come back only as local broadcasts, which the
 * receiver matches to listeners by their FROM_URI extra. It removes a listener once that listener
 * gets its final result or error. The listeners map, the waiting list and the cache field are
 * shared by download, the service connection and the receiver, and close must be called to
 * unregister and unbind.
 */
package com.vellalia.animalsounds;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen's side of the audio cache. It binds {@link AudioCacheService}, makes the cache file
 * {@link #CACHE_FILE} current, asks the service to fetch tracks, and turns the AudioCache
 * broadcasts into {@link ResultListener} calls.
 */
public class DownloadManager {

    /**
     * Gets the result of a track's download, or its status: {@link #STATUS_DOWNLOADING} with the
     * uri, {@link #STATUS_ERROR} or {@link #STATUS_NOT_STARTED} with a message.
     */
    interface ResultListener {
        void onResult(TrackDetails details);

        void onStatus(String message, int code);
    }

    static final int STATUS_DOWNLOADING = 1;
    static final int STATUS_ERROR = -1;
    static final int STATUS_NOT_STARTED = -3;

    static final String CACHE_FILE = "audio.cache";

    private static final String BROADCAST = "com.vellalia.animalsounds.AudioCache.broadcast.";
    private static final String EXTRA = "com.vellalia.animalsounds.extra.";

    private final Context context;
    private final Map<String, ResultListener> listeners = new HashMap<>();
    private final List<String> waiting = new ArrayList<>();
    private CacheApi cache;

    /**
     * Bound with BIND_AUTO_CREATE in the constructor; the cache field is non-null only while this
     * connection holds the service.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            @SuppressWarnings("unchecked")
            final AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The current file is set before cache is assigned and before the waiting uris are
            // started, so no download reaches the service ahead of it.
            service.setCurrentFile(CACHE_FILE);
            cache = service;
            // Uris asked for before the binding are started in the order they came; clearing
            // afterwards keeps a later reconnect from starting them again.
            for (String uri : waiting) {
                start(uri);
            }
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While cache is null, download queues uris in waiting, and they are started only on
            // the next onServiceConnected.
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                // remove makes the result one-shot: a second broadcast for the same uri finds no
                // listener and is dropped.
                final ResultListener listener = listeners.remove(uri);
                if (listener != null) {
                    listener.onResult(new TrackDetails(uri, intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            } else if ((BROADCAST + "DOWNLOADING").equals(action)) {
                // get keeps the listener registered, since a final result or error is still to
                // come; the uri itself is passed as the message.
                final ResultListener listener = listeners.get(uri);
                if (listener != null) {
                    listener.onStatus(uri, STATUS_DOWNLOADING);
                }
            } else if ((BROADCAST + "ERROR").equals(action) && (cache != null)) {
                // The message comes in ERROR_MESSAGE, or alone in FILE; the items that failed are
                // the ones that the cache marks so.
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message == null) {
                    message = intent.getStringExtra(EXTRA + "FILE");
                }
                // Iterates over a copy because entries are removed inside the loop; every pending
                // uri whose cache item is in ERROR is told, not only the broadcast's own uri.
                for (String failed : new ArrayList<>(listeners.keySet())) {
                    if (cache.getCacheItem(failed).state == CacheItem.ItemState.ERROR) {
                        listeners.remove(failed).onStatus(message, STATUS_ERROR);
                    }
                }
            }
        }
    };

    DownloadManager(Context context) {
        // Only the application context is kept, so the receiver and the binding hold no reference
        // to the caller's own context.
        this.context = context.getApplicationContext();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
        this.context.bindService(new Intent(this.context, AudioCacheService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    /** Asks the cache to fetch the track; the listener gets its result. */
    void download(String uri, ResultListener listener) {
        // A second request for the same uri replaces the earlier listener, which then never hears
        // back.
        listeners.put(uri, listener);
        if (cache != null) {
            start(uri);
        } else {
            waiting.add(uri);
        }
    }

    private void start(String uri) {
        // Requires cache to be non-null; a refused download removes the listener and reports
        // STATUS_NOT_STARTED with a localized message.
        if (!cache.download(uri)) {
            listeners.remove(uri).onStatus(context.getString(R.string.download_not_started), STATUS_NOT_STARTED);
        }
    }

    /** Returns the cached file of the track, or null when the cache holds none. */
    String getCachedFile(String uri) {
        // Also null while the service is not bound, so callers cannot tell that case from an
        // uncached track.
        return ((cache != null) && cache.hasFile(uri)) ? cache.getFilePath(uri) : null;
    }

    void close() {
        // Listeners still waiting for a result are never called after this.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }
}
