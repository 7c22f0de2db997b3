/*
 * Fills the activity's track-info fields from the item and from the info that was fetched,
 * refreshes the info text, then shows dialog 2 after removing dialog 3 and the old info dialog.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118284_b2d3351198$17
  implements InfoCallback
{
  final AudioplayerActivity player;
  final AudioItem item;
  
  Audioplayer_1600118284_b2d3351198$17(AudioplayerActivity player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onInfo(TrackInfo info)
  {
    this.player.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(this.player);
    this.player.infoTitle = this.item.title;
    // When info is null, artist, album and genre are set to empty strings so values from an
    // earlier track never show.
    if (info != null)
    {
      this.player.infoArtist = info.artist;
      this.player.infoAlbum = info.album;
      this.player.infoGenre = info.genre;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    }
    // The comment is always cleared, since TrackInfo supplies none here.
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    AudioplayerActivity.updateInfoText(this.player);
    this.player.showTrackInfo = true;
    AudioplayerActivity.removeInfoDialog(this.player);
    this.player.showDialog(2);
  }
}
