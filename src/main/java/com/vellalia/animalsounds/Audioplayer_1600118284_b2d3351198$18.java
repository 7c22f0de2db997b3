package com.vellalia.animalsounds;

final class Audioplayer_1600118284_b2d3351198$18
  implements Runnable
{
  final Audioplayer_1600118284_b2d3351198 player;
  final AudioItem item;
  
  Audioplayer_1600118284_b2d3351198$18(Audioplayer_1600118284_b2d3351198 paramAudioplayer_1600118284_b2d, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer_1600118284_b2d;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1600118284_b2d3351198.access$5300(this.player);
    Audioplayer_1600118284_b2d3351198.access$5500(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoPrimaryText = "";
    this.player.infoSecondaryText = "";
    this.player.infoExtraText = "";
    this.player.infoNote = "";
    this.player.infoSource = this.item.source;
    Audioplayer_1600118284_b2d3351198.access$5100(this.player);
    this.player.infoDialogPending = true;
    this.player.showDialog(2);
  }
}
