/*
 * Closes dialog 3 on the captured activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600118298_9f2191cc9d$19 implements Runnable {
	final AudioplayerActivity player;

	Audioplayer_1600118298_9f2191cc9d$19(AudioplayerActivity audioplayer_1600118298_9f2191cc9d) {
		this.player = audioplayer_1600118298_9f2191cc9d;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
