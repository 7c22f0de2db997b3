package com.vellalia.animalsounds;

/**
 * Same result as InfoCallback without track info: only title and path come from item, and
 * every other info field is blanked.
 */
final class Audioplayer_1600117559_525609a413$18 implements Runnable
{

    Audioplayer_1600117559_525609a413$18(AudioplayerActivity audioplayer_1600117559_525609a413, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1600117559_525609a413;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(outer);
        AudioplayerActivity.removeInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioplayerActivity.updateInfoText(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
