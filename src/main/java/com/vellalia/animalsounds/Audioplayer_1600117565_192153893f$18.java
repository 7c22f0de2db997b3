package com.vellalia.animalsounds;

/**
 * Same steps as the track-info callback, but with no info. Every info field is blanked, and only
 * the item's title and path are kept.
 */
final class Audioplayer_1600117565_192153893f$18 implements Runnable {
  final AudioplayerActivity audioPlayer;
  final AudioItem item;

  Audioplayer_1600117565_192153893f$18(final AudioplayerActivity audioPlayer, final AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void run() {
    audioPlayer.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(audioPlayer);
    AudioplayerActivity.removeInfoDialog(audioPlayer);
    audioPlayer.infoTitle = item.title;
    audioPlayer.infoArtist = "";
    audioPlayer.infoAlbum = "";
    audioPlayer.infoGenre = "";
    audioPlayer.infoComment = "";
    audioPlayer.infoPath = item.path;
    AudioplayerActivity.updateInfoText(audioPlayer);
    audioPlayer.showTrackInfo = true;
    audioPlayer.showDialog(2);
  }
}
