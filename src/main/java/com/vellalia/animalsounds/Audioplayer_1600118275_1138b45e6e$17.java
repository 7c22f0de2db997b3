package com.vellalia.animalsounds;

final class Audioplayer_1600118275_1138b45e6e$17 implements InfoCallback {
    final Audioplayer_1600118275_1138b45e6e audioplayer;
    final AudioItem item;

    Audioplayer_1600118275_1138b45e6e$17( Audioplayer_1600118275_1138b45e6e audioplayer1, AudioItem audioitem )
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onInfo( TrackInfo trackinfo )
    {
        // Dialog 3 is removed before dialog 2 opens, so the two are never shown together.
        audioplayer.removeDialog( 3 );
        Audioplayer_1600118275_1138b45e6e.resetTrackInfo( audioplayer );
        audioplayer.infoTitle = item.title;
        // Without track info, the fields are blanked so values from an earlier track are not
        // shown.
        if( trackinfo != null )
        {
            audioplayer.infoAuthor = trackinfo.author;
            audioplayer.infoLicense = trackinfo.license;
            audioplayer.infoSource = trackinfo.source;
        } else
        {
            audioplayer.infoAuthor = "";
            audioplayer.infoLicense = "";
            audioplayer.infoSource = "";
        }
        audioplayer.infoNotes = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1600118275_1138b45e6e.refreshTrackFields( audioplayer );
        // Set before the dialog is prepared and shown.
        audioplayer.trackInfoShown = true;
        Audioplayer_1600118275_1138b45e6e.prepareDialog( audioplayer );
        audioplayer.showDialog( 2 );
    }
}
