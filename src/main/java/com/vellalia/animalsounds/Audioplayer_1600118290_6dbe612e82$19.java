/*
 * Removes dialog 3 and shows a long toast with the R.string.unable_to_get_track_info message.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600118290_6dbe612e82$19
implements Runnable
{

    final AudioplayerActivity owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1600118290_6dbe612e82$19(AudioplayerActivity audioplayer_1600118290_6dbe612e82)
    {
        owner = audioplayer_1600118290_6dbe612e82;
    }
}
