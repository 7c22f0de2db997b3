/*
 * A test fixture that builds the app's surroundings. The constructor resets process-wide state,
 * starts a SoundServer on the port of base_url, answers the media player shadow's lookups and
 * registers the cache service with the runner. start then launches the activity and finish takes
 * it down, so start must come before finish. close must be called to stop the server.
 */
package com.vellalia.animalsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the app under Robolectric: serves the placeholder sounds on loopback
 * at the base URL, tells the media player's shadow about them and about the cached files, as a
 * device would hold them, runs the services that the app starts or binds, and starts the
 * manifest's launcher activity.
 */
final class AppHost implements AutoCloseable {

    /**
     * The application instance that Robolectric creates for the current test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runs the services the app starts or binds; tests wait on it through runUntil.
     */
    final ServiceRunner services = new ServiceRunner();
    final SoundServer server;
    /**
     * Null until start is called, so calling finish first throws a NullPointerException.
     */
    private ActivityController<AudioplayerActivity> screen;

    /**
     * Starts as a new process on a device whose sounds are not cached: with a new broadcast
     * manager and cache registry, and no cached files.
     */
    static void startNewProcess() {
        // Nulling these static fields drops the broadcast receivers and cache registrations that
        // an earlier test left in the same JVM.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // listFiles gives null when the directory does not exist, which the loop's null check
        // allows; subdirectories are not walked.
        final File[] cached = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
    }

    /** Collects the app's local broadcasts whose actions are the prefix and one of the names. */
    static List<Intent> receive(String prefix, String... names) {
        // The list is returned live and fills as broadcasts arrive, so callers poll it while the
        // looper runs.
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String name : names) {
            // With prefix "x.broadcast." and names "A" and "B", the filter matches "x.broadcast.A"
            // and "x.broadcast.B".
            filter.addAction(prefix + name);
        }
        // IntentFilter only asks that an intent's categories be in the filter, so intents with no
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return received;
    }

    AppHost() throws IOException {
        // The reset comes first, so the server and the provider start against an empty cache.
        startNewProcess();
        final String base = app.getString(R.string.base_url);
        // The server listens on the base URL's port, so the app's own URLs reach it; getPort gives
        // -1 when the URL names no port.
        server = new SoundServer(URI.create(base).getPort());
        // A base-URL source or a path that exists on disk gets a 100 ms track with no preparation
        // delay; any other source gets null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The source's name is read by reflection from the DataSource's dataSource field.
            final String name = ReflectionHelpers.getField(source, "dataSource");
            // The file check lets a cached path play once the app has saved the sound there.
            return (name.startsWith(base) || new File(name).exists())
                    ? new ShadowMediaPlayer.MediaInfo(100, 0) : null;
        });
        // The cache service is registered with the runner under its component name, the name a
        // bind intent uses for it.
        services.bindable(new ComponentName(app, AudioCacheService.class));
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    AudioplayerActivity start() {
        // getLaunchIntentForPackage returns null unless the manifest declares a launcher activity.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, postCreate, resume and visible.
        screen = Robolectric.buildActivity(AudioplayerActivity.class, launch).setup();
        return screen.get();
    }

    /** Ends the screen, as leaving the app does. */
    void finish() {
        // The lifecycle calls run in the order Android uses when the user leaves the app.
        screen.pause().stop().destroy();
    }

    @Override
    public void close() {
        // Only the server is closed here.
        server.close();
    }
}
