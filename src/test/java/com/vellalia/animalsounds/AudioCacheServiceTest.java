/*
 * Exercises AudioCacheService in one simulated process. Each test starts from fresh process state,
 * a SoundServer and a created but unstarted service, and records the service's local broadcasts.
 * Background work advances only when the runner runs it, so every check waits for a named
 * broadcast and not for time.
 */
package com.vellalia.animalsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.vellalia.animalsounds.CacheItem.ItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the service's broadcast actions, command actions and intent extras; because
     * they are hard-coded, any change in the app's names must be made here too.
     */
    private static final String BROADCAST = "com.vellalia.animalsounds.AudioCache.broadcast.";
    private static final String ACTION = "com.vellalia.animalsounds.AudioCache.action.";
    private static final String EXTRA = "com.vellalia.animalsounds.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A live list, filled by the receiver registered in setUp.
     */
    private List<Intent> received;
    private final ServiceRunner runner = new ServiceRunner();
    private SoundServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppHost.startNewProcess();
        // Port 0 is used here, and the tests build addresses with server.url, so nothing depends
        // on the base URL's port.
        server = new SoundServer(0);
        // The receiver is registered before the service is created, so no broadcast from create is
        // missed.
        received = AppHost.receive(BROADCAST, "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED");
        // Only create is driven; onStartCommand is not called, and tests call the service's
        // methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Ends the service and starts it anew, as in a new process: nothing is registered. */
    private AudioCacheService restartService(String registered) {
        // The old instance is destroyed first, so it stops before the new one is built.
        controller.destroy();
        // The registration is made between destroy and the new create, so the new instance starts
        // with it already in place.
        AudioCacheService.registerCache(registered, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Idling the main looper delivers pending posts before the server closes.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }

    /**
     * Returns the latest matching broadcast, not the first, because the loop keeps overwriting
     * found; it returns null when none has arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private void runUntil(String name) {
        // This checks only that the broadcast is present, so one left by an earlier step with the
        // same name satisfies it at once.
        runner.runUntil(() -> last(name) != null);
    }

    private String downloaded(String path) {
        String uri = server.url(path);
        // True means the request was accepted; the file arrives later, and DOWNLOADED marks its
        // arrival.
        assertTrue(service.download(uri));
        runUntil("DOWNLOADED");
        return uri;
    }

    /** Downloads a sound into the current cache, then saves that cache as the file. */
    private String downloadedAndSavedAs(String filename) {
        String uri = downloaded("/sounds/dog.wav");
        // The SAVE_CACHE command goes straight to onStartCommand with start id 1, as if the
        // service had been started with it.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename), 0, 1);
        runUntil("SAVED");
        return uri;
    }

    @Test
    public void downloadFetchesTheFileAndPinsIt() throws Exception {
        String uri = downloaded("/sounds/dog.wav");

        assertEquals(uri, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getFilePath(uri), path);
        // The bytes on disk must equal the bytes the server sent.
        assertArrayEquals(SoundServer.SOUND, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(uri);
        assertEquals(ItemState.DOWNLOADED, item.state);
        // A download the user asked for is pinned, and pinned entries survive eviction.
        assertTrue(item.pinned);
        assertTrue(service.hasFile(uri));
    }

    @Test
    public void aFileInTheCacheIsNotFetchedAgain() {
        String uri = downloaded("/sounds/dog.wav");

        // A second download of the same uri is accepted but answered from the cache.
        assertTrue(service.download(uri));

        runner.runUntil(() -> last("ALREADY_IN_CACHE") != null);
        // With the file already present, no service is started and the item ends READY, not
        // DOWNLOADED.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(ItemState.READY, service.getCacheItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutANetworkNothingIsFetched() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes download refuse at once: it returns false, starts no service
        // and posts no foreground notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertFalse(service.download(server.url("/sounds/dog.wav")));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = server.url("/slow/cow.wav");
        assertTrue(service.download(uri));
        runUntil("DOWNLOADING");

        service.cancelDownload(uri);
        // The server holds /slow/ answers until release is counted down; the cancel is dispatched
        // first, so it lands while the transfer is still open.
        runner.dispatch();
        server.release.countDown();

        runner.runUntil(() -> service.getCacheItem(uri).state == ItemState.CANCELLED);
        assertNull(last("DOWNLOADED"));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.hasFile(uri));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String uri = server.url("/page.html");
        assertTrue(service.download(uri));

        runUntil("ERROR");

        // The error names the content type it refused, so the check looks for text/html in the
        // FILE extra.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(ItemState.ERROR, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsIt() {
        String uri = downloaded("/sounds/dog.wav");
        String path = service.getFilePath(uri);

        assertTrue(service.deleteFile(uri));

        runUntil("DELETED");
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(uri));
        // Deleting unpins the entry and leaves it in the map as READY instead of removing it.
        assertEquals(ItemState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void aSavedCacheFileIsLoadedAsTheCurrentCache() {
        String uri = downloadedAndSavedAs("sounds.cache");
        // The restart drops the state held in memory, so hasFile below can only be true if the
        // saved file was read back.
        AudioCacheService other = restartService("sounds.cache");

        other.setCurrentFile("sounds.cache");

        runUntil("LOADED");
        assertTrue(other.hasFile(uri));
        assertEquals(ItemState.DOWNLOADED, other.getCacheItem(uri).state);
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() {
        String uri = downloadedAndSavedAs("old.cache");
        AudioCacheService other = restartService("old.cache");
        // main.cache has no file yet, so switching to it ends in ERROR; waiting for that keeps the
        // load from racing the merge.
        other.setCurrentFile("main.cache");
        runUntil("ERROR");
        File oldFile = app.getFileStreamPath("old.cache");

        other.mergeAndDelete("old.cache");

        // Waits for both the merged load and the deletion of the old file, which may come in
        // either order.
        runner.runUntil(() -> last("LOADED") != null && !oldFile.exists());
        assertTrue(other.hasFile(uri));
        assertTrue(AudioCacheService.getCache("main.cache").hasFile(uri));
        assertNull(AudioCacheService.getCache("old.cache"));
        // A second merge of the removed file starts no service, because nothing is left to merge.
        other.mergeAndDelete("old.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForACacheThatIsNoLongerCurrentUpdatesItsFile() throws Exception {
        // a.cache does not exist yet, so the switch ends in ERROR, and the test waits for that
        // before downloading.
        service.setCurrentFile("a.cache");
        runUntil("ERROR");
        String uri = server.url("/slow/hen.wav");
        assertTrue(service.download(uri));
        runUntil("DOWNLOADING");

        // The cache changes while hen.wav is still held back, so the finished download must go to
        // a.cache, the cache it began in.
        service.setCurrentFile("b.cache");
        server.release.countDown();

        runUntil("DOWNLOADED");
        assertTrue(AudioCacheService.getCache("a.cache").hasFile(uri));
        assertFalse(service.isInCache(uri));
        // A separate map loaded from a.cache's file shows that the result was written to disk and
        // not only kept in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app.getFileStreamPath("a.cache"));
        assertTrue(saved.hasFile(uri));
    }
}
