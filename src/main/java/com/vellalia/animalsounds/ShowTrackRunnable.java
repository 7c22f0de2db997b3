package com.vellalia.animalsounds;

final class ShowTrackRunnable implements Runnable {
  final AudioplayerActivity player;
  final AudioItem item;

  ShowTrackRunnable(final AudioplayerActivity player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with only title and path filled. showTrackInfo is set before the dialog
    // is shown.
    player.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(player);
    AudioplayerActivity.removeInfoDialog(player);
    player.infoTitle = item.title;
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoGenre = "";
    player.infoComment = "";
    player.infoPath = item.path;
    AudioplayerActivity.updateInfoText(player);
    player.showTrackInfo = true;
    player.showDialog(2);
  }
}
