package com.vellalia.animalsounds;

final class Audioplayer_1600118284_b2d3351198$17
  implements InfoCallback
{
  final Audioplayer_1600118284_b2d3351198 player;
  final AudioItem item;
  
  Audioplayer_1600118284_b2d3351198$17(Audioplayer_1600118284_b2d3351198 paramAudioplayer_1600118284_b2d, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer_1600118284_b2d;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown for this item.
    this.player.removeDialog(3);
    Audioplayer_1600118284_b2d3351198.access$5300(this.player);
    this.player.infoTitle = this.item.title;
    // With no track info, the three texts are cleared so the previous track's text is not shown.
    if (paramTrackInfo != null)
    {
      this.player.infoPrimaryText = paramTrackInfo.primaryText;
      this.player.infoSecondaryText = paramTrackInfo.secondaryText;
      this.player.infoExtraText = paramTrackInfo.extraText;
    }
    else
    {
      this.player.infoPrimaryText = "";
      this.player.infoSecondaryText = "";
      this.player.infoExtraText = "";
    }
    this.player.infoNote = "";
    this.player.infoSource = this.item.source;
    Audioplayer_1600118284_b2d3351198.access$5100(this.player);
    // The pending flag is set before showDialog is called.
    this.player.infoDialogPending = true;
    Audioplayer_1600118284_b2d3351198.access$5500(this.player);
    this.player.showDialog(2);
  }
}
