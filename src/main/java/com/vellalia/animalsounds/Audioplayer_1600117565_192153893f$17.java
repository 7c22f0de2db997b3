/*
 * Fills the activity's track-info fields for one item from an info result, then shows dialog 2.
 * The title and path always come from the item; artist, album and genre come from the result, or
 * are blank when it is null, and the comment is always cleared.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117565_192153893f$17 implements InfoCallback {
  final AudioplayerActivity audioPlayer;
  final AudioItem item;

  Audioplayer_1600117565_192153893f$17(final AudioplayerActivity audioPlayer, final AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo info) {
    audioPlayer.removeDialog(3);
    // Old info is cleared before any field is filled, so no value from an earlier track carries
    // over.
    AudioplayerActivity.clearTrackInfo(audioPlayer);
    audioPlayer.infoTitle = item.title;
    if (info != null) {
      audioPlayer.infoArtist = info.artist;
      audioPlayer.infoAlbum = info.album;
      audioPlayer.infoGenre = info.genre;
    } else {
      audioPlayer.infoArtist = "";
      audioPlayer.infoAlbum = "";
      audioPlayer.infoGenre = "";
    }
    audioPlayer.infoComment = "";
    audioPlayer.infoPath = item.path;
    AudioplayerActivity.updateInfoText(audioPlayer);
    // All fields and showTrackInfo are set before showDialog(2) is called.
    audioPlayer.showTrackInfo = true;
    AudioplayerActivity.removeInfoDialog(audioPlayer);
    audioPlayer.showDialog(2);
  }
}
