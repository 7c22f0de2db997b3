package com.vellalia.animalsounds;

/**
 * Receives the download result for one item and passes it to the player.
 */
final class Audioplayer_1600118275_1138b45e6e$16 implements DownloadManager.ResultListener {
    final Audioplayer_1600118275_1138b45e6e audioplayer;
    final AudioItem item;

    Audioplayer_1600118275_1138b45e6e$16( Audioplayer_1600118275_1138b45e6e audioplayer1, AudioItem audioitem )
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onResult( TrackDetails trackdetails )
    {
        Audioplayer_1600118275_1138b45e6e.handleDownload( audioplayer, item, trackdetails );
    }

    @Override
    public final void onError( String message, int errorCode )
    {
        // Only codes -3 and -1 record their message. Other errors are dropped.
        if( errorCode == -3 || errorCode == -1 )
            audioplayer.lastErrorMessage = message;
    }
}
