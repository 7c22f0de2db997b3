package com.vellalia.animalsounds;

/**
 * Listener for the track details of one AudioItem, tied to the outer instance that requested them.
 */
final class Audioplayer_1600117559_525609a413$16 implements DownloadManager.ResultListener
{

    Audioplayer_1600117559_525609a413$16(AudioplayerActivity audioplayer_1600117559_525609a413, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1600117559_525609a413;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackDetails trackdetails)
    {
        AudioplayerActivity.showTrackSaved(outer, item, trackdetails);
    }

    @Override
    public final void onStatus(String errorMsg, int errorCode)
    {
        // Only codes -3 and -1 store the message on outer. Other codes are ignored and leave
        // lastErrorMessage as it was.
        if (errorCode == DownloadManager.STATUS_NOT_STARTED || errorCode == DownloadManager.STATUS_ERROR)
        {
            outer.lastErrorMessage = errorMsg;
        }
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
