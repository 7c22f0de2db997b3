package com.vellalia.animalsounds;

/**
 * Forwards the loaded details for the captured item to the activity through showTrackSaved.
 */
final class Audioplayer_1600118298_9f2191cc9d$16 implements DownloadManager.ResultListener {
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1600118298_9f2191cc9d$16(AudioplayerActivity audioplayer_1600118298_9f2191cc9d, AudioItem audioitem) {
		this.this$0 = audioplayer_1600118298_9f2191cc9d;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(TrackDetails aTrack) {
		AudioplayerActivity.showTrackSaved(this.this$0, this.val$item, aTrack);
	}

	@Override
	public final void onStatus(String aMessage, int aErrorCode) {
		// Only codes -3 and -1 record the message; any other code leaves lastErrorMessage
		// unchanged.
		if (aErrorCode == -3 || aErrorCode == -1) {
			this.this$0.lastErrorMessage = aMessage;
		}
	}
}
