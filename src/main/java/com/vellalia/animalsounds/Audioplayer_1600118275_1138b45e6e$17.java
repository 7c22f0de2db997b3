/*
 * When track info arrives, this fills the activity's info fields, refreshes the info text, then
 * removes the info dialog and shows dialog 2 after dialog 3 has been removed.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118275_1138b45e6e$17 implements InfoCallback {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    Audioplayer_1600118275_1138b45e6e$17( AudioplayerActivity audioplayer, AudioItem audioitem )
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onInfo( TrackInfo trackinfo )
    {
        audioplayer.removeDialog( 3 );
        AudioplayerActivity.clearTrackInfo( audioplayer );
        audioplayer.infoTitle = item.title;
        // Without track info, artist, album and genre become empty strings instead of keeping
        // values from an earlier track. The title and description always come from the item.
        if( trackinfo != null )
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        AudioplayerActivity.updateInfoText( audioplayer );
        // The flag is set before showDialog runs.
        audioplayer.showTrackInfo = true;
        AudioplayerActivity.removeInfoDialog( audioplayer );
        audioplayer.showDialog( 2 );
    }
}
