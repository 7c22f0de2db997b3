/*
 * A Runnable that removes the activity's dialog 3 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {


    final AudioplayerActivity outer;

    TrackInfoFailureRunnable(AudioplayerActivity activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
