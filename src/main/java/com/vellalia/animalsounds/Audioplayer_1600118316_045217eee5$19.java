/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text, leaving the
 * activity's info fields untouched.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600118316_045217eee5$19
        implements Runnable
{
    final AudioplayerActivity activity;

    Audioplayer_1600118316_045217eee5$19(AudioplayerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 2 is not shown on this path.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
