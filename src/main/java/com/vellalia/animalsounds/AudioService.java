/*
 * Plays one track at a time with a single MediaPlayer. Each start request releases the previous
 * player, prepares a new one asynchronously from the cached file when one is given and from the
 * uri otherwise, starts playback once it is prepared, and stops the service when the track ends.
 * The playlist field is only ever written, by the two manager hooks.
 */
package com.vellalia.animalsounds;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The audio service: it plays the track that the screen hands it, from the track's cached file
 * when there is one. The playlist managers hand it the playlists they load and expand.
 */
public class AudioService extends Service {

    private static final String EXTRA_URI = "com.vellalia.animalsounds.AudioService.extra.URI";
    private static final String EXTRA_FILE = "com.vellalia.animalsounds.AudioService.extra.FILE";

    /**
     * Static and volatile, because the managers set it from their worker threads without holding
     * an instance of this service.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    /** Keeps the playlist that a manager has loaded. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Keeps the playlist that a manager has expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Plays a track.
     *
     * @param uri the track's download uri.
     * @param file the track's cached file, or null when there is none.
     */
    static void play(Context context, String uri, String file) {
        context.startService(new Intent(context, AudioService.class)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_FILE, file));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String file = intent.getStringExtra(EXTRA_FILE);
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(MediaPlayer::start);
        // Stopping the service on completion runs onDestroy, which releases the player.
        player.setOnCompletionListener(finished -> stopSelf());
        try {
            player.setDataSource((file != null) ? file : intent.getStringExtra(EXTRA_URI));
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed setDataSource no player is left, but the service stays started until
            // the next request arrives.
            release();
        }
        // START_NOT_STICKY: a service that is killed is not restarted by the system, so playback
        // does not resume on its own.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
