/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600118275_1138b45e6e$19 implements Runnable {
    final AudioplayerActivity audioplayer;

    Audioplayer_1600118275_1138b45e6e$19( AudioplayerActivity audioplayer )
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog( 3 );
        Toast.makeText( audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
