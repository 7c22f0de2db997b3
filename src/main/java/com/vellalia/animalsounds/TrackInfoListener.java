package com.vellalia.animalsounds;

final class TrackInfoListener implements InfoCallback {
  final AudioplayerActivity player;
  final AudioItem item;

  TrackInfoListener(final AudioplayerActivity player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed and old info is cleared before filling, so nothing from an earlier track
    // remains. A null trackInfo leaves artist, album and genre empty.
    player.removeDialog(3);
    AudioplayerActivity.access$5300(player);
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
    player.infoPath = item.path;
    AudioplayerActivity.access$5100(player);
    player.showTrackInfo = true;
    AudioplayerActivity.access$5500(player);
    player.showDialog(2);
  }
}
