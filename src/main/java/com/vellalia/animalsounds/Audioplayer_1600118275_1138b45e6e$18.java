/*
 * Removes dialog 3 and the info dialog, clears the earlier track info, fills the fields from the
 * item, and then shows dialog 2.
 */
package com.vellalia.animalsounds;

/**
 * Shows the info dialog with only the item's own title and description. Artist, album, genre
 * and comment are blank.
 */
final class Audioplayer_1600118275_1138b45e6e$18 implements Runnable {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    Audioplayer_1600118275_1138b45e6e$18( AudioplayerActivity audioplayer, AudioItem audioitem )
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog( 3 );
        AudioplayerActivity.clearTrackInfo( audioplayer );
        AudioplayerActivity.removeInfoDialog( audioplayer );
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        // Called only after every field is set, so the text reflects the values assigned just
        // above.
        AudioplayerActivity.updateInfoText( audioplayer );
        audioplayer.showTrackInfo = true;
        audioplayer.showDialog( 2 );
    }
}
