/*
 * Fallback when no track info is available: it shows dialog 2 with only the item's title and path,
 * and leaves the artist, album, genre and comment fields empty.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118284_b2d3351198$18
  implements Runnable
{
  final AudioplayerActivity player;
  final AudioItem item;
  
  Audioplayer_1600118284_b2d3351198$18(AudioplayerActivity player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(this.player);
    // The old info dialog is removed before the fields are filled, so the next showDialog(2)
    // builds it again with these values.
    AudioplayerActivity.removeInfoDialog(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoGenre = "";
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    AudioplayerActivity.updateInfoText(this.player);
    this.player.showTrackInfo = true;
    this.player.showDialog(2);
  }
}
