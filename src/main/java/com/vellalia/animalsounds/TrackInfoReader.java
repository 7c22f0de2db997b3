/*
 * A one-shot worker thread: run reads the metadata once and always releases the retriever
 * afterwards. Results reach the caller only through Handler posts to the main looper, so the
 * callback and both runnables run on the UI thread and never on this one. Each run makes at most
 * one post: no-info, info or failure.
 */
package com.vellalia.animalsounds;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Reads a track's metadata off the main thread, then, on the main thread, hands it to the
 * callback, a missing part as an empty string, or runs the no-info runnable when the file holds
 * none, or the failure runnable when it cannot be read.
 */
public class TrackInfoReader extends Thread {
    private final String source;
    private final InfoCallback callback;
    private final Runnable noInfo;
    private final Runnable failure;

    TrackInfoReader(String source, InfoCallback callback, Runnable noInfo, Runnable failure) {
        this.source = source;
        this.callback = callback;
        this.noInfo = noInfo;
        this.failure = failure;
    }

    @Override
    public void run() {
        // The Handler is built on the main looper explicitly, because this worker thread has no
        // looper of its own.
        final Handler main = new Handler(Looper.getMainLooper());
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any source that starts with http, https included, is treated as a network uri and
            // passed with an empty header map; anything else, such as a cached file's path, goes
            // to the one-argument setDataSource.
            if (source.startsWith("http")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // The no-info runnable is posted only when all three keys are missing; a single key,
            // such as artist alone, still gives a TrackInfo with empty album and genre.
            if ((artist == null) && (album == null) && (genre == null)) {
                main.post(noInfo);
            } else {
                final TrackInfo info = new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
                main.post(() -> callback.onInfo(info));
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from setting the source or reading a key ends up here,
            // including the NullPointerException that startsWith throws for a null source.
            main.post(failure);
        } finally {
            try {
                // Release runs on every path, so the retriever's resources are freed; an exception
                // from release itself is swallowed, because the result has already been posted.
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }

    /**
     * Maps a missing key to an empty string, so the fields of the TrackInfo are never null.
     */
    private static String orEmpty(String value) {
        return (value != null) ? value : "";
    }
}
