/*
 * Passes a DownloadManager result to the activity so it can show the saved track. It keeps the
 * message of a not-started or failed status on the activity.
 */
package com.vellalia.animalsounds;

final class PlaylistLoadCallback implements DownloadManager.ResultListener {
  final AudioplayerActivity owner;
  final AudioItem item;

  PlaylistLoadCallback(final AudioplayerActivity owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackDetails details) {
    AudioplayerActivity.showTrackSaved(owner, item, details);
  }

  @Override
  public final void onStatus(final String message, final int error) {
    // Every other status code is ignored, so lastErrorMessage keeps its last error.
    if (error == DownloadManager.STATUS_NOT_STARTED || error == DownloadManager.STATUS_ERROR) {
      owner.lastErrorMessage = message;
    }
  }
}
