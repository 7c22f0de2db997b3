package com.vellalia.animalsounds;

/**
 * Same result as InfoCallback without track info: only title and duration come from item, and
 * every other info field is blanked.
 */
final class Audioplayer_1600117559_525609a413$18 implements Runnable
{

    Audioplayer_1600117559_525609a413$18(Audioplayer_1600117559_525609a413 audioplayer_1600117559_525609a413, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1600117559_525609a413;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1600117559_525609a413.access$5300(outer);
        Audioplayer_1600117559_525609a413.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDuration = item.duration;
        Audioplayer_1600117559_525609a413.access$5100(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }

    final Audioplayer_1600117559_525609a413 outer;
    final AudioItem item;
}
