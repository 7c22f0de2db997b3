/*
 * Receives the result of saving a track: a finished save is shown through
 * AudioplayerActivity.showTrackSaved, and the message from a not-started or failed status is
 * stored as the activity's last error.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118275_1138b45e6e$16 implements DownloadManager.ResultListener {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    Audioplayer_1600118275_1138b45e6e$16( AudioplayerActivity audioplayer, AudioItem audioitem )
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult( TrackDetails trackdetails )
    {
        AudioplayerActivity.showTrackSaved( audioplayer, item, trackdetails );
    }

    @Override
    public final void onStatus( String message, int errorCode )
    {
        // Other status codes leave lastErrorMessage unchanged.
        if( errorCode == DownloadManager.STATUS_NOT_STARTED || errorCode == DownloadManager.STATUS_ERROR )
            audioplayer.lastErrorMessage = message;
    }
}
