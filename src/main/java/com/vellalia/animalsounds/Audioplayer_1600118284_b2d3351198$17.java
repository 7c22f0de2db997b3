package com.vellalia.animalsounds;

final class Audioplayer_1600118284_b2d3351198$17
  implements InfoCallback
{
  final AudioplayerActivity player;
  final AudioItem item;
  
  Audioplayer_1600118284_b2d3351198$17(AudioplayerActivity paramAudioplayer_1600118284_b2d, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer_1600118284_b2d;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown for this item.
    this.player.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(this.player);
    this.player.infoTitle = this.item.title;
    // With no track info, the three texts are cleared so the previous track's text is not shown.
    if (paramTrackInfo != null)
    {
      this.player.infoArtist = paramTrackInfo.artist;
      this.player.infoAlbum = paramTrackInfo.album;
      this.player.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    }
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    AudioplayerActivity.updateInfoText(this.player);
    // The pending flag is set before showDialog is called.
    this.player.showTrackInfo = true;
    AudioplayerActivity.removeInfoDialog(this.player);
    this.player.showDialog(2);
  }
}
