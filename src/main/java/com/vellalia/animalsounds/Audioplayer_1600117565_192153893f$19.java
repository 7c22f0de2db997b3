/*
 * Removes dialog 3, as the info callbacks do, and shows a long toast with the
 * unable_to_get_track_info string instead of opening the info dialog.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600117565_192153893f$19 implements Runnable {
  final AudioplayerActivity audioPlayer;

  Audioplayer_1600117565_192153893f$19(final AudioplayerActivity audioPlayer) {
    this.audioPlayer = audioPlayer;
  }

  @Override
  public final void run() {
    audioPlayer.removeDialog(3);
    Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
