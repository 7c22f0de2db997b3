/*
 * When run, dismisses dialog 3 on the outer activity and shows a long toast built from the
 * unable_to_get_track_info string resource.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600117559_525609a413$19 implements Runnable
{

    Audioplayer_1600117559_525609a413$19(AudioplayerActivity audioplayer_1600117559_525609a413)
    {
        super();
        outer = audioplayer_1600117559_525609a413;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerActivity outer;
}
