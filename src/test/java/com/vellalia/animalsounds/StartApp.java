/*
 * Starts the app in Robolectric through AppHost and waits, with the host's service runner, until
 * the track list shows rows. It then prints the screen title, the row count, the span count and
 * each row's title and button text.
 */
package com.vellalia.animalsounds;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: starts the manifest's launcher activity, serves
 * the placeholder sounds on loopback, lets the playlist load and prints what the screen shows.
 * Run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host is closed at the end even if an assertion or a timeout throws.
        try (AppHost host = new AppHost()) {
            final AudioplayerActivity screen = host.start();
            final RecyclerView trackList = screen.findViewById(R.id.track_list);
            // The rows appear only after started services have loaded the playlist and the main
            // looper has run, which runUntil drives, giving up after ten seconds.
            host.services.runUntil(() -> trackList.getChildCount() > 0);
            final int columns = ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount();
            System.out.println("== " + screen.getTitle() + ": " + trackList.getChildCount() + " sounds in "
                    + columns + " columns ==");
            // getChildCount counts only the rows currently attached to the list, which may be
            // fewer than the playlist holds.
            for (int i = 0; i < trackList.getChildCount(); i++) {
                final TextView title = trackList.getChildAt(i).findViewById(R.id.track_title);
                final TextView info = trackList.getChildAt(i).findViewById(R.id.info_button);
                final TextView save = trackList.getChildAt(i).findViewById(R.id.save_button);
                System.out.println(title.getText() + "  [" + info.getText() + "] [" + save.getText() + "]");
            }
        }
    }
}
