/*
 * Download callback for one item: a result shows the track as saved, and a status message is kept
 * as the activity's lastErrorMessage only for STATUS_NOT_STARTED or STATUS_ERROR codes.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118316_045217eee5$16
implements DownloadManager.ResultListener
{
final AudioplayerActivity activity;
final AudioItem item;

Audioplayer_1600118316_045217eee5$16(AudioplayerActivity activity, AudioItem audioItem)
{
    this.activity=activity;
    item=audioItem;
}

@Override
public final void onResult(TrackDetails trackDetails)
{
    AudioplayerActivity.showTrackSaved(activity, item, trackDetails);
}

@Override
public final void onStatus(String message, int code)
{
    if ((code == DownloadManager.STATUS_NOT_STARTED) || (code == DownloadManager.STATUS_ERROR))
        activity.lastErrorMessage=message;
}
}
