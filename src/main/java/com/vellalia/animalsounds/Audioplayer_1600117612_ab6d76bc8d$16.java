package com.vellalia.animalsounds;

final class Audioplayer_1600117612_ab6d76bc8d$16 implements DownloadManager.ResultListener {
	final AudioplayerActivity outer;
	final AudioItem val$item;
	   
	Audioplayer_1600117612_ab6d76bc8d$16(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		val$item = item;
	}

	@Override
	public final void onResult(final TrackDetails result) {
		// Forwards the details together with the item this listener was created for.
		AudioplayerActivity.showTrackSaved(outer, val$item, result);
	}

	@Override
	public final void onStatus(String str, int i) {
		// Only codes -3 and -1 keep the message. All other codes are ignored.
		switch (i) {
		default:
			break;
		case -3:
		case -1:
			outer.lastErrorMessage = str;
		}
	}
}
