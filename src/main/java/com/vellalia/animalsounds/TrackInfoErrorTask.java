/*
 * Runnable that closes dialog 3 and shows a long toast saying the track information could not be
 * read.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final AudioplayerActivity owner;

  TrackInfoErrorTask(final AudioplayerActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
