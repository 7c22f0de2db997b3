package com.vellalia.animalsounds;

final class TrackInfoLoadTask implements Runnable {
  final Audioplayer_1600118304_3a34b11f47 owner;
  final AudioItem item;

  TrackInfoLoadTask(final Audioplayer_1600118304_3a34b11f47 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with only title and path. The other fields are blanked so nothing from an
    // earlier track remains.
    owner.removeDialog(3);
    owner.clearLoadingState();
    owner.prepareTrackDialog();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackPath = item.path;
    owner.applyTrackFields();
    owner.showTrackInfo = true;
    owner.showDialog(2);
  }
}
