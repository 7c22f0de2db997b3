/*
 * Download listener tied to one activity and audio item: it stores the message of a not-started or
 * failed download on the activity and passes a finished result to showTrackSaved.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117617_2e34fde5c3$16 implements DownloadManager.ResultListener {
	final AudioplayerActivity owner;
	final AudioItem item;

	Audioplayer_1600117617_2e34fde5c3$16(AudioplayerActivity activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onStatus(String message, int code) {
		// Other status codes leave lastErrorMessage unchanged, so it keeps the most recent failure
		// message.
		if ((code == DownloadManager.STATUS_NOT_STARTED) || (code == DownloadManager.STATUS_ERROR))
			this.owner.lastErrorMessage = message;
	}

	@Override
	public final void onResult(TrackDetails details) {
		AudioplayerActivity.showTrackSaved(this.owner, this.item, details);
	}
}
