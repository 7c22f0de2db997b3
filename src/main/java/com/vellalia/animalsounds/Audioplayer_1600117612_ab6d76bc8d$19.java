/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; no info fields
 * are changed.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600117612_ab6d76bc8d$19 implements java.lang.Runnable {
	final AudioplayerActivity outer;
	Audioplayer_1600117612_ab6d76bc8d$19(AudioplayerActivity outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
