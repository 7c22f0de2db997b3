package com.vellalia.animalsounds;

/**
 * Same steps as the track-info callback, but with no info. Every info field is blanked, and only
 * the item's title and URL are kept.
 */
final class Audioplayer_1600117565_192153893f$18 implements Runnable {
  final Audioplayer_1600117565_192153893f audioPlayer;
  final AudioItem item;

  Audioplayer_1600117565_192153893f$18(final Audioplayer_1600117565_192153893f audioPlayer, final AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void run() {
    audioPlayer.removeDialog(3);
    Audioplayer_1600117565_192153893f.access$5300(audioPlayer);
    Audioplayer_1600117565_192153893f.access$5500(audioPlayer);
    audioPlayer.itemTitle = item.title;
    audioPlayer.infoTitle = "";
    audioPlayer.infoArtist = "";
    audioPlayer.infoAlbum = "";
    audioPlayer.infoDescription = "";
    audioPlayer.itemUrl = item.url;
    Audioplayer_1600117565_192153893f.access$5100(audioPlayer);
    audioPlayer.ready = true;
    audioPlayer.showDialog(2);
  }
}
