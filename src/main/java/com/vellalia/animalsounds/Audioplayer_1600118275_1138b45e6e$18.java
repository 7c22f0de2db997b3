package com.vellalia.animalsounds;

/**
 * Shows the info dialog with only the item's own title and description. Author, license, source
 * and notes are blank.
 */
final class Audioplayer_1600118275_1138b45e6e$18 implements Runnable {
    final Audioplayer_1600118275_1138b45e6e audioplayer;
    final AudioItem item;

    Audioplayer_1600118275_1138b45e6e$18( Audioplayer_1600118275_1138b45e6e audioplayer1, AudioItem audioitem )
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog( 3 );
        Audioplayer_1600118275_1138b45e6e.resetTrackInfo( audioplayer );
        Audioplayer_1600118275_1138b45e6e.prepareDialog( audioplayer );
        audioplayer.infoTitle = item.title;
        audioplayer.infoAuthor = "";
        audioplayer.infoLicense = "";
        audioplayer.infoSource = "";
        audioplayer.infoNotes = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1600118275_1138b45e6e.refreshTrackFields( audioplayer );
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog( 2 );
    }
}
