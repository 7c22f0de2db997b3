/*
 * Passes a download's outcome to the player activity. A finished result goes to showTrackSaved
 * with the item given at construction, and an error or not-started status stores its message on
 * the activity.
 */
package com.vellalia.animalsounds;

final class AudioPlayerDownloadListener implements DownloadManager.ResultListener {
	
	final AudioItem item;
	final AudioplayerActivity activity;

	AudioPlayerDownloadListener(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackDetails details) {
		AudioplayerActivity.showTrackSaved(activity, item, details);
	}

	@Override
	public final void onStatus(final String message, final int errorCode) {
		// Only codes -1 and -3 are recorded. Other codes leave lastErrorMessage as it is.
		if (DownloadManager.STATUS_ERROR == errorCode || DownloadManager.STATUS_NOT_STARTED == errorCode) {
			activity.lastErrorMessage = message;
		}
	}
}
