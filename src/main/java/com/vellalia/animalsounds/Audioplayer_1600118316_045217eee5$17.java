/*
 * Fills the activity's info fields from the item's title and path plus the looked-up artist, album
 * and genre, refreshes the info text, then closes dialog 3 and the info dialog and shows dialog 2.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118316_045217eee5$17
implements InfoCallback
{
final AudioplayerActivity activity;
final AudioItem item;

Audioplayer_1600118316_045217eee5$17(AudioplayerActivity activity, AudioItem audioItem)
{
    this.activity=activity;
    item=audioItem;
}

@Override
public final void onInfo(TrackInfo trackInfo)
{
    activity.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(activity);
    activity.infoTitle=item.title;
    // A null trackInfo still shows the dialog, with artist, album and genre empty.
    if (trackInfo != null)
    {
        activity.infoArtist=trackInfo.artist;
        activity.infoAlbum=trackInfo.album;
        activity.infoGenre=trackInfo.genre;
    }
    else
    {
        activity.infoArtist="";
        activity.infoAlbum="";
        activity.infoGenre="";
    }
    // The comment field is always cleared, and the path always comes from the item, never from
    // trackInfo.
    activity.infoComment="";
    activity.infoPath=item.path;
    AudioplayerActivity.updateInfoText(activity);
    // Set before removeInfoDialog runs.
    activity.showTrackInfo=true;
    AudioplayerActivity.removeInfoDialog(activity);
    activity.showDialog(2);
}
}
