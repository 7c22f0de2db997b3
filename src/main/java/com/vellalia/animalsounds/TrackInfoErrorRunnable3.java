/*
 * Dismisses the waiting dialog 3 and shows a long toast saying the track's info could not be read;
 * because it touches the UI, it must run on the main thread.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable
{
	        TrackInfoErrorRunnable3(AudioplayerActivity outer) {
                this.outer = outer;
            }

            private final AudioplayerActivity outer;
                       
            @Override
            public final void run() {
                outer.removeDialog(3);
                Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
