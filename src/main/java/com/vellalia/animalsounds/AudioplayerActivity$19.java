/*
 * Removes dialog 3 from the player and shows a long toast with the unable_to_get_track_info
 * string, leaving the player's info fields untouched.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity player;

    AudioplayerActivity$19(AudioplayerActivity src) {
       this.player = src;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Dialog 3 is removed first, as in the other callbacks.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
