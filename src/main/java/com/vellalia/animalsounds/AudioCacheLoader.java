/*
 * Reads one saved audio cache file into memory on a worker thread and reports the outcome by a
 * local broadcast. FILENAME names both the file in the app's files folder and the key under which
 * AudioCacheService registers the cache. The MERGE_AND_DELETE flag is not used here: it is copied
 * into the answer so that a receiver can act on it.
 */
package com.vellalia.animalsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files folder into the cache registered under that
 * name, registering a new one when there is none, and answers with a LOADED, FILE_NOT_FOUND or
 * ERROR broadcast that passes MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.vellalia.animalsounds.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.vellalia.animalsounds.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final File file = getFileStreamPath(filename);
        // The result stays FILE_NOT_FOUND when the file is absent, and then no cache is created or
        // registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                AudioCacheService.registerCache(filename, cache);
            }
            try {
                // load skips keys the cache already holds, so entries made in memory before this
                // read win over those in the file.
                cache.load(file);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.vellalia.animalsounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
