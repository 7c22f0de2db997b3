/*
 * Ends a failed metadata read on screen. It touches dialogs and shows a toast, so it has to run on
 * the main thread, as the posts made by TrackInfoReader do.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
  final AudioplayerActivity player;

  TrackInfoErrorRunnable2(final AudioplayerActivity player) {
    this.player = player;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the long failure toast appears.
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
