/*
 * Receives download callbacks for one track. A finished result is passed to the activity's
 * saved-track handler, and failure statuses leave their text on the activity.
 */
package com.vellalia.animalsounds;

final class TrackDownloadListener implements DownloadManager.ResultListener {
  final AudioplayerActivity player;
  final AudioItem item;

  TrackDownloadListener(final AudioplayerActivity player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackDetails result) {
    AudioplayerActivity.showTrackSaved(player, item, result);
  }

  @Override
  public final void onStatus(final String info, final int statusCode) {
    // Other status codes are ignored, so lastErrorMessage keeps the text of the latest not-started
    // or error report.
    if (statusCode == DownloadManager.STATUS_NOT_STARTED || statusCode == DownloadManager.STATUS_ERROR) {
      player.lastErrorMessage = info;
    }
  }
}
