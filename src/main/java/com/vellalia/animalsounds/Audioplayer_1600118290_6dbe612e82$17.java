/*
 * Handles the track info returned for one audio item: it removes dialog 3, clears and refills the
 * activity's info fields, then shows dialog 2. Artist, album and genre come from the track info,
 * or are blank when it is null; the title comes from the item.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118290_6dbe612e82$17
implements InfoCallback
{

    final AudioplayerActivity owner;
    final AudioItem item;

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment is always cleared, and the path always comes from the item, not from
        // trackinfo.
        owner.infoComment = "";
        owner.infoPath = item.path;
        // Called only after every info field is set, so the text it builds uses the new values.
        AudioplayerActivity.updateInfoText(owner);
        owner.showTrackInfo = true;
        AudioplayerActivity.removeInfoDialog(owner);
        owner.showDialog(2);
    }

    Audioplayer_1600118290_6dbe612e82$17(AudioplayerActivity audioplayer_1600118290_6dbe612e82, AudioItem audioitem)
    {
        owner = audioplayer_1600118290_6dbe612e82;
        item = audioitem;
    }
}
