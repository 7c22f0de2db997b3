package com.vellalia.animalsounds;

final class ShowTrackRunnable implements Runnable {
  final AudioPlayerActivity player;
  final AudioItem item;

  ShowTrackRunnable(final AudioPlayerActivity player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with only title and location filled. trackInfoReady is set before the dialog
    // is shown.
    player.removeDialog(3);
    AudioPlayerActivity.clearTrackInfo(player);
    AudioPlayerActivity.resetTrackDialog(player);
    player.infoTitle = item.title;
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoGenre = "";
    player.infoComment = "";
    player.infoLocation = item.location;
    AudioPlayerActivity.refreshTrackViews(player);
    player.trackInfoReady = true;
    player.showDialog(2);
  }
}
