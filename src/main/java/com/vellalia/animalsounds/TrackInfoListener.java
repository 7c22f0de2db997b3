/*
 * Fills the activity's track-info fields from a metadata lookup for one item, rebuilds the info
 * text, and then swaps dialog 3 for dialog 2.
 */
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
    player.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(player);
    player.infoTitle = item.title;
    // A null lookup result still shows the dialog, with artist, album and genre left empty. Title
    // and path always come from the item.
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
    // The text is rebuilt and the flag set before the old info dialog is removed and dialog 2 is
    // requested.
    AudioplayerActivity.updateInfoText(player);
    player.showTrackInfo = true;
    AudioplayerActivity.removeInfoDialog(player);
    player.showDialog(2);
  }
}
