package com.vellalia.animalsounds;

/**
 * Fallback for one item: dialog 2 shows only its title and file name, with every other info field
 * empty.
 */
final class Audioplayer_1600118316_045217eee5$18
        implements Runnable
{
    final /* synthetic */ Audioplayer_1600118316_045217eee5 activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1600118316_045217eee5$18(Audioplayer_1600118316_045217eee5 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1600118316_045217eee5.access$5300(activity);
        // Unlike the $17 callback, this runs before the info fields and trackInfoReady are set.
        Audioplayer_1600118316_045217eee5.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoAuthor = "";
        activity.infoSource = "";
        activity.infoDescription = "";
        activity.infoNotes = "";
        activity.infoFileName = item.fileName;
        Audioplayer_1600118316_045217eee5.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
