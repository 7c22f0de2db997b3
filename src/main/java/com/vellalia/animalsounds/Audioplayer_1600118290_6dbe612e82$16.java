package com.vellalia.animalsounds;

/**
 * Download listener for one item. Results go to the owner; only codes -3 and -1 change its state.
 */
final class Audioplayer_1600118290_6dbe612e82$16
implements DownloadManager.ResultListener
{

    final Audioplayer_1600118290_6dbe612e82 owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackDetails trackdetails)
    {
        Audioplayer_1600118290_6dbe612e82.access$3300(owner, item, trackdetails);
    }

    @Override
    public final void onMessage(String s, int code)
    {
        // Other codes are ignored and errorMessage is left unchanged.
        if (code == -3 || code == -1)
        {
            owner.errorMessage = s;
        }
    }

    Audioplayer_1600118290_6dbe612e82$16(Audioplayer_1600118290_6dbe612e82 audioplayer_1600118290_6dbe612e82, AudioItem audioitem)
    {
        owner = audioplayer_1600118290_6dbe612e82;
        item = audioitem;
    }
}
