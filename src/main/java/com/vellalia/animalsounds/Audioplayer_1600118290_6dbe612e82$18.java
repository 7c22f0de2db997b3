package com.vellalia.animalsounds;

/**
 * Shows dialog 2 for an item without track details. Title and path come from the item and
 * every other field is blank.
 */
final class Audioplayer_1600118290_6dbe612e82$18
implements Runnable
{

    final AudioplayerActivity owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(owner);
        AudioplayerActivity.removeInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        AudioplayerActivity.updateInfoText(owner);
        owner.showTrackInfo = true;
        // Shown after all fields are set, as in the InfoCallback path.
        owner.showDialog(2);
    }

    Audioplayer_1600118290_6dbe612e82$18(AudioplayerActivity audioplayer_1600118290_6dbe612e82, AudioItem audioitem)
    {
        owner = audioplayer_1600118290_6dbe612e82;
        item = audioitem;
    }
}
