/*
 * Download listener for one item: a result shows the saved-track notice via showTrackSaved, and
 * status messages are kept as the activity's last error.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118284_b2d3351198$16
  implements DownloadManager.ResultListener
{
  final AudioplayerActivity player;
  final AudioItem item;
  
  Audioplayer_1600118284_b2d3351198$16(AudioplayerActivity player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackDetails details)
  {
    AudioplayerActivity.showTrackSaved(this.player, this.item, details);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only not-started and error codes overwrite lastErrorMessage. Other status codes are ignored.
    if ((code == DownloadManager.STATUS_NOT_STARTED) || (code == DownloadManager.STATUS_ERROR)) {
      this.player.lastErrorMessage = message;
    }
  }
}
