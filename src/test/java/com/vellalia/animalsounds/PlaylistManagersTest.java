/*
 * Runs the same tests against PlaylistManager and seventeen Audioplayer_<id>_PlaylistManager
 * classes, each an IntentService with its own action and broadcast names. Because those classes
 * share no type here, intents and extras are built from strings and onHandleIntent is called by
 * reflection. Each test first saves a playlist with no tracks to raw.json. The tests then check
 * the broadcasts, AudioService's static playlist and the status stored in shared preferences.
 */
package com.vellalia.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of the other playlist managers, a service of its own, driven with its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * The extra keys share this one prefix for every manager. Actions and broadcasts use the
     * per-id prefix built in the constructor.
     */
    private static final String EXTRA = "com.vellalia.animalsounds.PlaylistManager.extra.";

    /**
     * The id is used as the test name, so a failure shows which manager it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() throws ClassNotFoundException {
        final List<Object[]> managers = new ArrayList<>();
        // PlaylistManager takes an id like the others, so its actions use the Audioplayer_<id>
        // prefix too.
        managers.add(new Object[] {"1600112396_fd1d3f860f", PlaylistManager.class});
        for (String id : Arrays.asList("1600115268_15c5a03303", "1600117483_82c236db9e",
                "1600117559_525609a413", "1600117565_192153893f", "1600117576_c9c1139519",
                "1600117586_6e8abf8535", "1600117600_e585288119", "1600117606_7be23c66a4",
                "1600117612_ab6d76bc8d", "1600117617_2e34fde5c3", "1600118275_1138b45e6e",
                "1600118284_b2d3351198", "1600118290_6dbe612e82", "1600118298_9f2191cc9d",
                "1600118304_3a34b11f47", "1600118309_35318747dc", "1600118316_045217eee5")) {
            // If any of these classes does not exist, Class.forName throws and no parameters are
            // produced.
            managers.add(new Object[] {id,
                    Class.forName("com.vellalia.animalsounds.Audioplayer_" + id + "_PlaylistManager")});
        }
        return managers;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    private final String prefix;
    private final Class<? extends IntentService> manager;
    private ServiceController<? extends IntentService> controller;

    public PlaylistManagersTest(String id, Class<? extends IntentService> manager) {
        // For the first id this gives
        // "com.vellalia.animalsounds.Audioplayer_1600112396_fd1d3f860f.PlaylistManager.", which is
        // then followed by "action." or "broadcast.".
        this.prefix = "com.vellalia.animalsounds.Audioplayer_" + id + ".PlaylistManager.";
        this.manager = manager;
    }

    @Before
    public void setUp() throws IOException {
        received = AppHost.receive(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR");
        controller = Robolectric.buildService(manager).create();
        // This writes a playlist with id "animals" and no tracks before every test, so loadRaw
        // always finds a file.
        new Playlist.PlaylistLoader(new Playlist("animals", "Animals")).save(app, "raw.json");
    }

    private Intent intent(String action, String filename) {
        // Every intent carries a filename, which may be null, and a maximum age of 0.
        return new Intent(prefix + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
    }

    private void handle(Intent intent) {
        // onHandleIntent is protected in IntentService, and the manager is typed only as a Class
        // of IntentService, so it cannot be called directly from this package.
        ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads the saved raw playlist, which makes it the manager's current one. */
    private void loadRaw() {
        handle(intent("LOAD", "raw.json"));
        // The list is cleared so that index 0 in each test is the first broadcast after the load.
        received.clear();
    }

    private void expand() {
        handle(intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sound_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private String action(int index) {
        // Removing the per-manager prefix leaves names such as "broadcast.PLAYLIST_SAVED" that are
        // the same for every manager.
        return received.get(index).getAction().substring(prefix.length());
    }

    @Test
    public void expandHandsTheExpandedPlaylistToTheAudioService() {
        loadRaw();
        // This is read after the load and before the expand, so the two objects can be compared.
        final Playlist loaded = ReflectionHelpers.getStaticField(AudioService.class, "playlist");

        expand();

        assertEquals("broadcast.PLAYLIST_EXPANDED", action(0));
        assertEquals("broadcast.PLAYLIST_SAVED", action(1));
        final Playlist playing = ReflectionHelpers.getStaticField(AudioService.class, "playlist");
        // The expand must hand AudioService a new Playlist object, not the one from the load.
        assertNotSame(loaded, playing);
        assertEquals("animals", playing.id);
        assertEquals(4, playing.tracks.size());
        assertEquals("Rooster", playing.tracks.get(3).title);
    }

    @Test
    public void aMissingFileIsNotFoundAndAFileThatIsNoPlaylistAnErrorLoading() throws IOException {
        handle(intent("LOAD", "missing.json"));

        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(0));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // This file exists but does not hold a playlist, which separates ERROR_LOADING from
        // NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(intent("LOAD", "broken.json"));

        // Two broadcasts must arrive in all, one for each load.
        assertEquals(2, received.size());
        assertEquals("ERROR_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        // The preferences name is the prefix without its trailing dot, and the status is stored
        // under the key STATUS.
        assertEquals("ERROR_LOADING", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedOnce() {
        loadRaw();
        // The cancel carries a null filename and is delivered through startCommand before the
        // expand is handled.
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 1);

        expand();

        // loadRaw cleared the list, so exactly one broadcast means the cancel produced a single
        // error, with no expanded or saved broadcast.
        assertEquals(1, received.size());
        assertEquals("broadcast.ERROR", action(0));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
