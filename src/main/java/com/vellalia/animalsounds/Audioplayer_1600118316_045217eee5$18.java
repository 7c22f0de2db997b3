package com.vellalia.animalsounds;

/**
 * Fallback for one item: dialog 2 shows only its title and path, with every other info field
 * empty.
 */
final class Audioplayer_1600118316_045217eee5$18
        implements Runnable
{
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1600118316_045217eee5$18(AudioplayerActivity activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(activity);
        // Unlike the $17 callback, this runs before the info fields and showTrackInfo are set.
        AudioplayerActivity.removeInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.updateInfoText(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
