package com.vellalia.animalsounds;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audioplayer_1600118304_3a34b11f47 owner;

  TrackInfoErrorTask(final Audioplayer_1600118304_3a34b11f47 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Removes dialog 3 and reports the failure in a toast. No track fields are changed.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
