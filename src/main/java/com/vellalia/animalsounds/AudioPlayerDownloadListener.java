package com.vellalia.animalsounds;

/**
 * Forwards download results to the activity and keeps only certain errors.
 */
final class AudioPlayerDownloadListener implements AudioDownloader.ResultListener {
	
	final AudioItem item;
	final Audioplayer_1600117576_c9c1139519 activity;

	AudioPlayerDownloadListener(final Audioplayer_1600117576_c9c1139519 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackDetails details) {
		Audioplayer_1600117576_c9c1139519.onDownloadResult(activity, item, details);
	}

	@Override
	public final void onStatus(final String message, final int errorCode) {
		// Only codes -1 and -3 are recorded. Other codes leave lastError as it is.
		if (-1 == errorCode || -3 == errorCode) {
			activity.lastError = message;
		}
	}
}
