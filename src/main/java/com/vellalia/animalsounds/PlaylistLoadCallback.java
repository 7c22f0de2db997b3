package com.vellalia.animalsounds;

final class PlaylistLoadCallback implements TrackDetailsLoader.ResultListener {
  final Audioplayer_1600118304_3a34b11f47 owner;
  final AudioItem item;

  PlaylistLoadCallback(final Audioplayer_1600118304_3a34b11f47 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(final TrackDetails details) {
    owner.handleTrackDetails(item, details);
  }

  @Override
  public final void onLoadFailed(final String iden, final int error) {
    // Only error codes -3 and -1 record the failed id. Every other code is ignored.
    if (error == -3 || error == -1) {
      owner.failedTrackId = iden;
    }
  }
}
