/*
 * Holds a playlist's metadata and track list, along with two helpers that produce one.
 * PlaylistLoader reads or writes one JSON file in the app's private files, holding a timestamp,
 * the settings and a tracks array of path, title, description and type. load must run before
 * readPlaylist, which builds a new Playlist from the parsed JSON on each call. PlaylistExpander
 * collects tracks from parallel arrays and copies them into a fresh Playlist on build. Both keep a
 * LoaderState that another thread may set to CANCELLED, and after that their own state changes are
 * ignored.
 */
package com.vellalia.animalsounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, settings and tracks. The raw playlist holds no tracks; a
 * {@link PlaylistExpander} builds the expanded one from the string arrays, and a
 * {@link PlaylistLoader} saves a playlist to a file in the app's files folder and loads it back.
 */
public class Playlist {
    final String id;
    final String name;
    String description;
    String category;
    String author;
    String version;
    /**
     * The list reference is final but its contents are not; readPlaylist and build fill it after
     * construction.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist file, or saves a playlist to one. The state can be set to CANCELLED from
     * another thread; a finished load or save does not overwrite it.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED written by another thread is seen by the thread doing the
         * load or save.
         */
        volatile LoaderState state = LoaderState.PENDING;

        /** When the loaded or saved file was saved, in milliseconds since the epoch. */
        long timestamp;

        /**
         * Null for a loader made with the no-argument constructor; save needs it non-null.
         */
        private Playlist playlist;
        private JSONObject data;

        PlaylistLoader() {
        }

        /** Creates a loader that saves the given playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws a FileNotFoundException; a file that is not a
         * playlist leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // Moves to RUNNING unless already cancelled; a cancelled loader still reads the file
            // but stays CANCELLED.
            moveTo(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded only after the whole file is read, so a multibyte UTF-8 character split
                // across two buffers stays intact.
                data = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp fails here the same way as one that is not
                // JSON at all.
                timestamp = data.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** Returns the playlist that was loaded, or null if none was. */
        Playlist readPlaylist(Context context) {
            if (data == null) {
                return null;
            }
            // Each missing key becomes null rather than throwing, and a missing tracks array
            // yields a playlist with no tracks.
            Playlist result = new Playlist(data.optString("id", null), data.optString("name", null));
            result.description = data.optString("description", null);
            result.category = data.optString("category", null);
            result.author = data.optString("author", null);
            result.version = data.optString("version", null);
            JSONArray tracks = data.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                result.tracks.add(new AudioItem(track.optString("path", null),
                        track.optString("title", null), track.optString("description", null),
                        track.optString("type", null)));
            }
            return result;
        }

        /** Saves the playlist that this loader was created with, stamped with the time now. */
        void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Stamped before writing, so timestamp holds the new value even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value leaves the key out, so unset settings are not
                // written and read back as null.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("author", playlist.author)
                        .put("version", playlist.version);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("path", item.path)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                // The whole document is written in one call as UTF-8, matching the decoding in
                // load.
                out.write(json.put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * CANCELLED is terminal: no later step of load or save can overwrite it.
         */
        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds an expanded playlist: the raw playlist's id, name and settings, with a track for each
     * entry of the files, titles, descriptions and track types arrays.
     */
    static class PlaylistExpander {
        private final String id;
        private final String name;
        String description;
        String category;
        String author;
        String version;
        List<AudioItem> tracks = new ArrayList<>();
        /**
         * Reuses the loader's states but only ever holds PENDING, RUNNING, DONE or CANCELLED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks, stopping early once cancelled. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only a pending expander moves to RUNNING, so a cancelled one stays cancelled and a
            // second expand call keeps the current state.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // The loop runs to files.length alone, so the other three arrays must be at least that
            // long; cancellation is checked before each track, and tracks added before a cancel
            // stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** Returns the expanded playlist, or null once cancelled. */
        Playlist build() {
            // A cancelled expander builds nothing, even if every track was added before the
            // cancel.
            if (isCancelled()) {
                return null;
            }
            // build can run more than once; each call returns a new Playlist.
            state = PlaylistLoader.LoaderState.DONE;
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            // Copies the entries into the new playlist's own list, so later additions to tracks do
            // not appear in it.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * May be called from another thread at any time; the volatile state makes the loop in
         * expand stop at its next check.
         */
        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
