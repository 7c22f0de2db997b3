package com.vellalia.animalsounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final AudioPlayerActivity player;

  TrackInfoErrorRunnable(final AudioPlayerActivity player) {
    this.player = player;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the long failure toast appears.
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
