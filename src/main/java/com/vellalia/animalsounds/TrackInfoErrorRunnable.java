/*
 * Reports a failed track-info lookup: it removes dialog 3 on the activity and shows a long toast
 * with the error message.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(final AudioplayerActivity ui) {
        this.ui = ui;
    }

    @Override
    public void run() {
        ui.removeDialog(3);
        Toast.makeText(ui, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final AudioplayerActivity ui;
}
