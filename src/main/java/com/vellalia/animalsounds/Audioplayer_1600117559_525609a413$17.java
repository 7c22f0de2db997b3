/*
 * Receives track info for item and shows it in dialog 2 after dismissing dialog 3: the info fields
 * are reset through clearTrackInfo, title and path come from item, artist, album and genre from
 * trackinfo, then the text is refreshed.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117559_525609a413$17 implements InfoCallback
{

    Audioplayer_1600117559_525609a413$17(AudioplayerActivity audioplayer_1600117559_525609a413, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1600117559_525609a413;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null trackinfo blanks artist, album and genre, so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment field is always blank, even when trackinfo is present.
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioplayerActivity.updateInfoText(outer);
        outer.showTrackInfo = true;
        AudioplayerActivity.removeInfoDialog(outer);
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
