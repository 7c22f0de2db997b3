/*
 * When run, closes dialog 3 on the activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class AudioPlayerErrorToast implements Runnable {
	final AudioplayerActivity activity;
	
	AudioPlayerErrorToast(final AudioplayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
