/*
 * Runs when track info can't be fetched: it shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.vellalia.animalsounds;

import android.widget.Toast;

final class Audioplayer_1600118284_b2d3351198$19
  implements Runnable
{
  final AudioplayerActivity player;
  
  Audioplayer_1600118284_b2d3351198$19(AudioplayerActivity player)
  {
    this.player = player;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
