package com.vellalia.animalsounds;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {


    final Audioplayer_1600117594_1d753309c6 outer;

    TrackInfoFailureRunnable(Audioplayer_1600117594_1d753309c6 activity) {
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
