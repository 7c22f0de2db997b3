/*
 * Tests the playlist manager service by calling onHandleIntent on a Robolectric-created instance
 * on the test thread, then idling the main looper so its broadcasts land in the received list.
 * Expand builds tracks from resource arrays onto the current playlist, hands the result to
 * AudioService and saves it to a file. Load reads that file back and reports its status. Missing
 * files, stale files, a save with no filename and a cancel each end in a not-loaded or error
 * broadcast. The tests share the manager's static current playlist, AudioService's static playlist
 * field, the file in app storage and the status that getStatus reports.
 */
package com.vellalia.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {

    /**
     * Every action and broadcast name is built from this prefix, such as PREFIX + "action.EXPAND"
     * or PREFIX + "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    private ServiceController<AudioplayerPlaylistManager> controller;

    @Before
    public void setUp() {
        // A fresh list is created for each test and filled with the broadcasts that end in these
        // five names, so the tests can read the last entry or count them all.
        received = AppHost.receive(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR");
        // Only create() runs here, so nothing is handled until a test calls handle or starts a
        // command itself.
        controller = Robolectric.buildService(AudioplayerPlaylistManager.class).create();
    }

    private void handle(Intent intent) {
        controller.get().onHandleIntent(intent);
        // Broadcasts reach the received list only once the main looper has run, so the assertions
        // that follow each call depend on this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent expandIntent(String filename) {
        // With the save flag set, a successful expand sends two broadcasts, PLAYLIST_EXPANDED and
        // then PLAYLIST_SAVED, as the first test asserts.
        return new Intent(PREFIX + "action.EXPAND", null, app, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.sound_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.sound_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.sound_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.sound_track_types)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Expand works on the current playlist, so a playlist with no tracks, an id, a name and a
     * description is set first. The tracks come from the arrays and the rest is kept.
     */
    private void expandAndSave(String filename) {
        Playlist raw = new Playlist("animals", "Animals");
        raw.description = "Farm and pets";
        AudioplayerPlaylistManager.setCurrentPlaylist(raw);
        handle(expandIntent(filename));
    }

    private String lastAction() {
        // This keeps the text after the last dot, so PREFIX + "broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED". It throws if no broadcast has arrived.
        String action = received.get(received.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String lastStatus() {
        return received.get(received.size() - 1).getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
        expandAndSave("playlist.json");

        assertEquals(2, received.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("animals",
                received.get(0).getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertTrue(app.getFileStreamPath("playlist.json").exists());
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.tracks.size());
        // The expanded playlist must be the very object AudioService holds, not an equal copy.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        AudioItem rooster = expanded.tracks.get(3);
        assertEquals("rooster.wav", rooster.path);
        assertEquals("Rooster", rooster.title);
        assertEquals("A rooster crows.", rooster.description);
        assertEquals("bird", rooster.type);
        assertEquals("Farm and pets", expanded.description);
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfASavedPlaylistIsFresh() {
        expandAndSave("playlist.json");
        // The current playlist is cleared so that every value asserted below must come from the
        // saved file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        handle(AudioplayerPlaylistManager.createLoadIntent(app, "playlist.json"));

        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(app));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("Animals", loaded.name);
        assertEquals("Farm and pets", loaded.description);
        assertEquals("Cat", loaded.tracks.get(1).title);
        assertEquals("mammal", loaded.tracks.get(1).type);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        handle(AudioplayerPlaylistManager.createLoadIntent(app, "missing.json"));

        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", lastStatus());
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws InterruptedException {
        expandAndSave("playlist.json");
        // The file is at least 20 ms old when the load runs with a 10 ms limit, so it is too old:
        // 20 > 10 gives STALE.
        Thread.sleep(20);

        handle(AudioplayerPlaylistManager.createLoadIntent(app, "playlist.json")
                .putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));

        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", lastStatus());
    }

    @Test
    public void saveWithoutAFilenameIsAnError() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("animals", "Animals"));

        // A SAVE intent with no EXTRA_FILENAME must fail with ERROR_SAVING.
        handle(new Intent(PREFIX + "action.SAVE", null, app, AudioplayerPlaylistManager.class));

        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_SAVING", lastStatus());
    }

    @Test
    public void cancelStopsTheNextExpand() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("animals", "Animals"));
        // The cancel goes through startCommand, the way a started service receives an intent, and
        // the expand is handled afterwards. The test asserts that the cancel still takes effect on
        // that expand.
        controller.withIntent(new Intent(PREFIX + "action.CANCEL", null, app,
                AudioplayerPlaylistManager.class)).startCommand(0, 1);

        handle(expandIntent("playlist.json"));

        Intent first = received.get(0);
        assertEquals(PREFIX + "broadcast.ERROR", first.getAction());
        assertEquals("CANCELLED_EXPANDING",
                first.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
        assertEquals("animals", first.getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(1, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.getStatus(app));
        assertFalse(app.getFileStreamPath("playlist.json").exists());
    }
}
