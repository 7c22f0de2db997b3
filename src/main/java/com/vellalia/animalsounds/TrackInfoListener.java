package com.vellalia.animalsounds;

final class TrackInfoListener implements InfoCallback {
  final AudioPlayerActivity player;
  final AudioItem item;

  TrackInfoListener(final AudioPlayerActivity player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed and old info is cleared before filling, so nothing from an earlier track
    // remains. A null trackInfo leaves artist, album and genre empty.
    player.removeDialog(3);
    AudioPlayerActivity.clearTrackInfo(player);
    player.infoTitle = item.title;
    if (trackInfo != null) {
      player.infoArtist = trackInfo.artist;
      player.infoAlbum = trackInfo.album;
      player.infoGenre = trackInfo.genre;
    } else {
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoGenre = "";
    }
    player.infoComment = "";
    player.infoLocation = item.location;
    AudioPlayerActivity.refreshTrackViews(player);
    player.trackInfoReady = true;
    AudioPlayerActivity.resetTrackDialog(player);
    player.showDialog(2);
  }
}
