/*
 * Receives the outcome of a download for one audio item. A result is passed with the activity and
 * the item to AudioplayerActivity.showTrackSaved, and a not-started or error status stores its
 * message in the activity's lastErrorMessage.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118290_6dbe612e82$16
implements DownloadManager.ResultListener
{

    final AudioplayerActivity owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackDetails trackdetails)
    {
        AudioplayerActivity.showTrackSaved(owner, item, trackdetails);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Other codes are ignored and lastErrorMessage is left unchanged.
        if (code == DownloadManager.STATUS_NOT_STARTED || code == DownloadManager.STATUS_ERROR)
        {
            owner.lastErrorMessage = message;
        }
    }

    Audioplayer_1600118290_6dbe612e82$16(AudioplayerActivity audioplayer_1600118290_6dbe612e82, AudioItem audioitem)
    {
        owner = audioplayer_1600118290_6dbe612e82;
        item = audioitem;
    }
}
