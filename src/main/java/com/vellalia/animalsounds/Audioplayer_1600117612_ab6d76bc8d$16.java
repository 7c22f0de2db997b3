/*
 * Download listener bound to one activity and item: a finished result shows the saved-track
 * notice, and a not-started or error status stores its message as the activity's last error.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117612_ab6d76bc8d$16 implements DownloadManager.ResultListener {
	final AudioplayerActivity outer;
	final AudioItem item;
	   
	Audioplayer_1600117612_ab6d76bc8d$16(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackDetails result) {
		AudioplayerActivity.showTrackSaved(outer, item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		switch (code) {
		default:
			break;
		case DownloadManager.STATUS_NOT_STARTED:
		case DownloadManager.STATUS_ERROR:
			outer.lastErrorMessage = message;
		}
	}
}
