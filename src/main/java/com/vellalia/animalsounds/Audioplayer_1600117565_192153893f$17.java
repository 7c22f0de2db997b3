package com.vellalia.animalsounds;

final class Audioplayer_1600117565_192153893f$17 implements InfoCallback {
  final Audioplayer_1600117565_192153893f audioPlayer;
  final AudioItem item;

  Audioplayer_1600117565_192153893f$17(final Audioplayer_1600117565_192153893f audioPlayer, final AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    audioPlayer.removeDialog(3);
    Audioplayer_1600117565_192153893f.access$5300(audioPlayer);
    audioPlayer.itemTitle = item.title;
    if (info != null) {
      audioPlayer.infoTitle = info.title;
      audioPlayer.infoArtist = info.artist;
      audioPlayer.infoAlbum = info.album;
    } else {
      audioPlayer.infoTitle = "";
      audioPlayer.infoArtist = "";
      audioPlayer.infoAlbum = "";
    }
    audioPlayer.infoDescription = "";
    audioPlayer.itemUrl = item.url;
    Audioplayer_1600117565_192153893f.access$5100(audioPlayer);
    // All fields and ready are set before showDialog(2) is called.
    audioPlayer.ready = true;
    Audioplayer_1600117565_192153893f.access$5500(audioPlayer);
    audioPlayer.showDialog(2);
  }
}
