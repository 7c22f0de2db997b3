package com.vellalia.animalsounds;

/**
 * Forwards the loaded details for the captured item to the activity through showTrackSaved.
 */
final class Audioplayer_1600118298_9f2191cc9d$16 implements DownloadManager.ResultListener {
	final AudioplayerActivity player;
	final AudioItem item;

	Audioplayer_1600118298_9f2191cc9d$16(AudioplayerActivity audioplayer_1600118298_9f2191cc9d, AudioItem audioitem) {
		this.player = audioplayer_1600118298_9f2191cc9d;
		this.item = audioitem;
	}

	@Override
	public final void onResult(TrackDetails aTrack) {
		AudioplayerActivity.showTrackSaved(this.player, this.item, aTrack);
	}

	@Override
	public final void onStatus(String aMessage, int aErrorCode) {
		// Only codes -3 and -1 record the message; any other code leaves lastErrorMessage
		// unchanged.
		if (aErrorCode == DownloadManager.STATUS_NOT_STARTED || aErrorCode == DownloadManager.STATUS_ERROR) {
			this.player.lastErrorMessage = aMessage;
		}
	}
}
