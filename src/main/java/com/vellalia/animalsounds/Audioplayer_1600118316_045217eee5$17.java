package com.vellalia.animalsounds;

/**
 * Replaces dialog 3 with dialog 2, filled from the received info for one item.
 */
final class Audioplayer_1600118316_045217eee5$17
implements InfoCallback
{
final /* synthetic */ Audioplayer_1600118316_045217eee5 activity;
final /* synthetic */ AudioItem item;

Audioplayer_1600118316_045217eee5$17(Audioplayer_1600118316_045217eee5 activity, AudioItem audioItem)
{
    this.activity=activity;
    item=audioItem;
}

@Override
public final void onInfoReceived(TrackInfo trackInfo)
{
    activity.removeDialog(3);
    Audioplayer_1600118316_045217eee5.access$5300(activity);
    activity.infoTitle=item.title;
    // A null trackInfo still shows the dialog, with author, source and description empty.
    if (trackInfo != null)
    {
        activity.infoAuthor=trackInfo.author;
        activity.infoSource=trackInfo.source;
        activity.infoDescription=trackInfo.description;
    }
    else
    {
        activity.infoAuthor="";
        activity.infoSource="";
        activity.infoDescription="";
    }
    activity.infoNotes="";
    activity.infoFileName=item.fileName;
    Audioplayer_1600118316_045217eee5.access$5100(activity);
    // Set before access$5500 runs.
    activity.trackInfoReady=true;
    Audioplayer_1600118316_045217eee5.access$5500(activity);
    activity.showDialog(2);
}
}
