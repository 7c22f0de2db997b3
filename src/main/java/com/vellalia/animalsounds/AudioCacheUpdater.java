/*
 * Records on a worker thread that one download has finished, for a cache that may not be in
 * memory. It takes the registered cache, or else builds one from the saved file and registers it,
 * marks the key, and then writes the whole cache back. A request with any other action is ignored
 * and gets no broadcast.
 */
package com.vellalia.animalsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Applies SET_DOWNLOADED, a download finished for a cache that is not the current one: it marks
 * KEY downloaded and pinned in the cache of AUDIO_CACHE_FILENAME, read from its file when it is
 * not registered, and saves that cache. It answers with a SAVED or ERROR broadcast that carries
 * the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.vellalia.animalsounds.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.vellalia.animalsounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final File file = getFileStreamPath(filename);
        // The default is SAVED; only an IOException from load or save turns it into ERROR.
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // With no file yet, an empty cache is registered and saved, so this call creates
                // the file.
                if (file.exists()) {
                    cache.load(file);
                }
                AudioCacheService.registerCache(filename, cache);
            }
            // Pinned is set before the state, so a listener told of DOWNLOADED already sees the
            // file as kept. A key new to the cache is added here, which can trim other items.
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.ItemState.DOWNLOADED);
            cache.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.vellalia.animalsounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get AUDIO_CACHE_FILENAME and
        // KEY back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
