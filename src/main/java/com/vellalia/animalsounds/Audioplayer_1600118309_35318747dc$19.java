package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600118309_35318747dc$19 implements Runnable {
    final AudioplayerActivity activity;

    Audioplayer_1600118309_35318747dc$19(final AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast in place of the info dialog.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
