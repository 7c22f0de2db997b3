package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600118309_35318747dc$19 implements Runnable {
    final Audioplayer_1600118309_35318747dc activity;

    Audioplayer_1600118309_35318747dc$19(final Audioplayer_1600118309_35318747dc activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) in place of the info
        // dialog.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
