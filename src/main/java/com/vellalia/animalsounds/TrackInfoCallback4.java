/*
 * Shows one track's metadata in the info dialog. The fields come from the TrackInfo and the item,
 * updateInfoText refreshes the text, and then dialog 2 is shown. This callback writes the item's
 * path to infoPath and does not write infoDescription.
 */
package com.vellalia.animalsounds;

final class TrackInfoCallback4 implements InfoCallback {
  final AudioplayerActivity owner;
  final AudioItem item;

  TrackInfoCallback4(final AudioplayerActivity owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfo(final TrackInfo info) {
    // Dialog 3 is removed and the loading state cleared before the fields are filled and dialog 2
    // is shown.
    owner.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(owner);
    owner.infoTitle = item.title;
    // With no info, artist, album and genre are blanked so an earlier track's values are not left
    // in place.
    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoGenre = info.genre;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    // The comment is cleared on every call, because TrackInfo has no comment.
    owner.infoComment = "";
    owner.infoPath = item.path;
    AudioplayerActivity.updateInfoText(owner);
    owner.showTrackInfo = true;
    AudioplayerActivity.removeInfoDialog(owner);
    owner.showDialog(2);
  }
}
