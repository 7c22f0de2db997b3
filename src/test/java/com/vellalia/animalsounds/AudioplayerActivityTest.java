/*
 * Drives the player screen end to end through an AppHost. The app loads its playlist from the
 * loopback server, downloads and plays sounds and reads metadata, with shadows in place of the
 * media player, metadata retriever and toasts. Each test builds a new host, so process state,
 * cached files and the server start fresh, and tearDown closes the server. Waits go through
 * host.services.runUntil, which runs the app's services until the condition holds.
 */
package com.vellalia.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private AppHost host;
    private AudioplayerActivity screen;
    private String dogUrl;
    /**
     * Filled by the create listener with one shadow per MediaPlayer the app makes, in the order
     * they are created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        dogUrl = host.app.getString(R.string.base_url) + "dog.wav";
        // Set after the host is built, so every player the app creates during the test is
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private RecyclerView trackList() {
        return screen.findViewById(R.id.track_list);
    }

    /** Starts the screen and waits until it shows the tracks. */
    private void startScreen() {
        screen = host.start();
        // Four children means the playlist has been loaded and expanded into four tracks; only
        // attached children count, so all four must fit on the screen.
        host.services.runUntil(() -> trackList().getChildCount() == 4);
    }

    private View cell(int position) {
        return trackList().getChildAt(position);
    }

    /**
     * Positions count the attached children, so position 0 is the first cell on the screen.
     */
    private void tap(int position, int button) {
        cell(position).findViewById(button).performClick();
    }

    @Test
    public void startShowsTheExpandedTracksAndSavesThePlaylistThatTheNextStartLoads() {
        startScreen();

        assertEquals("Dog", ((TextView) cell(0).findViewById(R.id.track_title)).getText().toString());
        assertEquals("Rooster", ((TextView) cell(3).findViewById(R.id.track_title)).getText().toString());
        // Waits for the playlist file before finishing, so the second start finds it.
        host.services.runUntil(() -> host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
        host.finish();

        startScreen();

        // The second start reads the saved file and reports FRESH.
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(host.app));
        assertEquals("Cow", ((TextView) cell(2).findViewById(R.id.track_title)).getText().toString());
    }

    /** Waits until the audio service plays, and returns what it plays. */
    private DataSource playedSource() {
        // Only the first player is checked, so each test plays only once.
        host.services.runUntil(() -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        return players.get(0).getDataSource();
    }

    @Test
    public void aTapPlaysTheTrack() {
        startScreen();

        cell(0).performClick();

        // dogUrl starts with the base URL, so the provider in AppHost accepts it.
        assertEquals(DataSource.toDataSource(dogUrl), playedSource());
    }

    @Test
    public void aSavedTrackEndsInTheListenerAndPlaysFromItsCachedFile() {
        startScreen();

        tap(0, R.id.save_button);

        host.services.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A map of size 0 is used only to work out where the cache keeps a uri's file.
        String file = new AudioCacheMap(0, null).getFilePath(dogUrl);
        assertEquals("Dog saved in " + file, ShadowToast.getTextOfLatestToast());
        // A download that succeeds leaves lastErrorMessage null.
        assertNull(screen.lastErrorMessage);
        cell(0).performClick();
        // Once the track is saved, playback uses the cached file path and not the url.
        assertEquals(DataSource.toDataSource(file), playedSource());
    }

    @Test
    public void aDownloadThatFailsKeepsItsMessage() {
        startScreen();
        // Closing the server before the tap makes the connection fail, and the message is expected
        // to contain "Connect".
        host.server.close();

        tap(1, R.id.save_button);

        host.services.runUntil(() -> screen.lastErrorMessage != null);
        assertTrue(screen.lastErrorMessage, screen.lastErrorMessage.contains("Connect"));
    }

    @Test
    public void aDownloadThatCannotStartKeepsItsMessage() {
        startScreen();
        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network the download is refused at once, so lastErrorMessage is already set
        // with no waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        tap(1, R.id.save_button);

        assertEquals(host.app.getString(R.string.download_not_started), screen.lastErrorMessage);
    }

    /** Waits for dialog 2, which takes the place of dialog 3. */
    private AlertDialog infoDialog() {
        host.services.runUntil(() -> screen.showTrackInfo);
        // Dialog 3 must already be gone when dialog 2 shows.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void theInfoActionShowsTheTracksInfo() {
        // Only artist and genre are set; album is missing, so it shows as an empty string.
        ShadowMediaMetadataRetriever.addMetadata(dogUrl, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rex");
        ShadowMediaMetadataRetriever.addMetadata(dogUrl, MediaMetadataRetriever.METADATA_KEY_GENRE, "Bark");
        startScreen();

        tap(0, R.id.info_button);

        // Dialog 3 is checked right after the tap and before anything runs, so the progress dialog
        // is up while the metadata is read.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        AlertDialog dialog = infoDialog();
        assertEquals("Dog", shadowOf(dialog).getTitle().toString());
        // The expected message fills track_info with Rex, Bark and the file name, and leaves the
        // rest blank.
        assertEquals(host.app.getString(R.string.track_info, "Rex", "", "Bark", "", "dog.wav", "", ""),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theInfoActionWithoutInfoShowsTheTrackAlone() {
        startScreen();

        // Cow has no metadata registered, so the reader finds none and the no-info path runs.
        tap(2, R.id.info_button);

        AlertDialog dialog = infoDialog();
        assertEquals("Cow", shadowOf(dialog).getTitle().toString());
        assertEquals(host.app.getString(R.string.track_info, "", "", "", "", "cow.wav", "", ""),
                shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Idling after the dismiss lets showTrackInfo go back to false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showTrackInfo);
    }

    @Test
    public void theInfoActionThatFailsSaysSo() {
        // The retriever's shadow throws for dogUrl, which sends the read to the failure runnable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(dogUrl),
                new IllegalArgumentException("unreadable"));
        startScreen();

        tap(0, R.id.info_button);

        host.services.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Neither dialog remains, and showTrackInfo stays false because the failure path never
        // sets it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertFalse(screen.showTrackInfo);
    }
}
