/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600117617_2e34fde5c3$19 implements Runnable {
    final AudioplayerActivity owner;

    Audioplayer_1600117617_2e34fde5c3$19(AudioplayerActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
