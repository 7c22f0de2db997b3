/*
 * Passes one item's download outcome back to the activity: a finished track goes to showTrackSaved
 * together with the captured item, while status reports may leave their message on the activity.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117565_192153893f$16 implements DownloadManager.ResultListener {
  final AudioplayerActivity audioPlayer;
  final AudioItem item;

  Audioplayer_1600117565_192153893f$16(final AudioplayerActivity audioPlayer, final AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onResult(TrackDetails trackDetails) {
    AudioplayerActivity.showTrackSaved(audioPlayer, item, trackDetails);
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 keep the message in lastErrorMessage. Other codes are dropped.
    if (code == DownloadManager.STATUS_NOT_STARTED || code == DownloadManager.STATUS_ERROR) audioPlayer.lastErrorMessage = message;
  }
}
