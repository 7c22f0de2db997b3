/*
 * Writes one registered audio cache to the app's files folder on a worker thread and reports SAVED
 * or ERROR by a local broadcast that carries the filename. startForeground is shared with
 * AudioCacheUpdater, so both services show the same kind of notification while they work.
 */
package com.vellalia.animalsounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file in the app's files folder, and answers
 * with a SAVED or ERROR broadcast. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.vellalia.animalsounds.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a started cache service into the foreground, as one started in it must be soon. */
    static void startForeground(Service service) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        // Every caller passes the same notification id, so a later call replaces the notification
        // being shown instead of adding another.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs for each start request before the intent is queued, so the service
        // is in the foreground before onHandleIntent runs.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is sent both when no cache is registered under the name and when save throws; the
        // broadcast does not tell the two cases apart.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.vellalia.animalsounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
