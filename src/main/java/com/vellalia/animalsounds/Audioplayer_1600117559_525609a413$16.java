package com.vellalia.animalsounds;

/**
 * Listener for the track details of one AudioItem, tied to the outer instance that requested them.
 */
final class Audioplayer_1600117559_525609a413$16 implements TrackDetailsFetcher.ResultListener
{

    Audioplayer_1600117559_525609a413$16(Audioplayer_1600117559_525609a413 audioplayer_1600117559_525609a413, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1600117559_525609a413;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackDetails trackdetails)
    {
        Audioplayer_1600117559_525609a413.access$3300(outer, item, trackdetails);
    }

    @Override
    public final void onError(String errorMsg, int errorCode)
    {
        // Only codes -3 and -1 store the message on outer. Other codes are ignored and leave
        // trackDetailsError as it was.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.trackDetailsError = errorMsg;
        }
    }

    final Audioplayer_1600117559_525609a413 outer;
    final AudioItem item;
}
