/*
 * Receives download results for one audio item. On a result it asks the activity to show that the
 * track was saved; on a not-started or error status it keeps the message in the activity's
 * lastErrorMessage.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117483_82c236db9e$16
	implements DownloadManager.ResultListener 
{
	final AudioplayerActivity audioplayer;
	final AudioItem item;

	Audioplayer_1600117483_82c236db9e$16(AudioplayerActivity audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}


	@Override
	public final void onResult(TrackDetails details)
	{
		AudioplayerActivity.showTrackSaved(this.audioplayer, this.item, details);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Other status codes are ignored.
		switch (code)
		{
			case DownloadManager.STATUS_NOT_STARTED:
			case DownloadManager.STATUS_ERROR:
			{
				this.audioplayer.lastErrorMessage = message;
			}
		}
	}
}
