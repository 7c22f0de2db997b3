package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600117483_82c236db9e$19
	implements java.lang.Runnable
{
	final AudioplayerActivity audioplayer;

	Audioplayer_1600117483_82c236db9e$19(AudioplayerActivity audioplayer)
	{
		super();
		this.audioplayer = audioplayer;
	}


	@Override
	public final void run()
	{
		this.audioplayer.removeDialog(3);
		// Dialog 3 is removed first so it does not stay open behind the toast.
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
