package com.vellalia.animalsounds;

/**
 * Download listener for one item. It hands the resulting track details to the activity together
 * with that item.
 */
final class Audioplayer_1600118316_045217eee5$16
implements DownloadManager.ResultListener
{
final /* synthetic */ AudioplayerActivity activity;
final /* synthetic */ AudioItem item;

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
public final void onStatus(String str, int i)
{
    // Only codes -3 and -1 record the message. Other codes leave lastErrorMessage unchanged.
    if ((i == -3) || (i == -1))
        activity.lastErrorMessage=str;
}
}
