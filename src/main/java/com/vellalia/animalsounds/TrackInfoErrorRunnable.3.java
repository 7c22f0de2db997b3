package com.vellalia.animalsounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	        TrackInfoErrorRunnable(Audioplayer_1600117606_7be23c66a4 outer) {
                this.outer = outer;
            }

            private final Audioplayer_1600117606_7be23c66a4 outer;
                       
            @Override
            public final void run() {
                outer.removeDialog(3);
                Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
