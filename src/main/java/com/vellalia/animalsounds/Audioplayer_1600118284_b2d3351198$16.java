package com.vellalia.animalsounds;

/**
 * Passes download details for the captured item back to the player.
 */
final class Audioplayer_1600118284_b2d3351198$16
  implements DownloadManager.ResultListener
{
  final AudioplayerActivity player;
  final AudioItem item;
  
  Audioplayer_1600118284_b2d3351198$16(AudioplayerActivity paramAudioplayer_1600118284_b2d, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer_1600118284_b2d;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackDetails paramTrackDetails)
  {
    AudioplayerActivity.showTrackSaved(this.player, this.item, paramTrackDetails);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep their message as the player's last error. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.player.lastErrorMessage = paramString;
    }
  }
}
