/*
 * Runnable that closes dialog 3 and any open info dialog, then fills the activity's info fields
 * from the item. Only the title and path come from the item; the other fields are blank. It then
 * shows dialog 2.
 */
package com.vellalia.animalsounds;

final class TrackInfoLoadTask implements Runnable {
  final AudioplayerActivity owner;
  final AudioItem item;

  TrackInfoLoadTask(final AudioplayerActivity owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(owner);
    AudioplayerActivity.removeInfoDialog(owner);
    // The fields are set before updateInfoText and showDialog, which run after them.
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    AudioplayerActivity.updateInfoText(owner);
    owner.showTrackInfo = true;
    owner.showDialog(2);
  }
}
