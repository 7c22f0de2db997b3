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
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other
        // callbacks.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
