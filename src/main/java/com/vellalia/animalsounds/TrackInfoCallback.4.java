package com.vellalia.animalsounds;

final class TrackInfoCallback implements InfoCallback {
  final Audioplayer_1600118304_3a34b11f47 owner;
  final AudioItem item;

  TrackInfoCallback(final Audioplayer_1600118304_3a34b11f47 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo info) {
    // Dialog 3 is removed and the loading state cleared before the fields are filled and dialog 2
    // is shown.
    owner.removeDialog(3);
    owner.clearLoadingState();
    owner.trackTitle = item.title;
    // With no info, artist, album and genre are blanked so an earlier track's values are not left
    // in place.
    if (info != null) {
      owner.trackArtist = info.artist;
      owner.trackAlbum = info.album;
      owner.trackGenre = info.genre;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackPath = item.path;
    owner.applyTrackFields();
    owner.showTrackInfo = true;
    owner.prepareTrackDialog();
    owner.showDialog(2);
  }
}
