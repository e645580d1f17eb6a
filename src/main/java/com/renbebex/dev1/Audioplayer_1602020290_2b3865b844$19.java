package com.renbebex.dev1;

import android.widget.Toast;

/**
 * Runs when track info could not be obtained. It closes dialog 3 and shows a long toast, since 1
 * is Toast.LENGTH_LONG.
 */
final class Audioplayer_1602020290_2b3865b844$19
  implements Runnable
{
  final Audioplayer_1602020290_2b3865b844 outer;
  
  Audioplayer_1602020290_2b3865b844$19(Audioplayer_1602020290_2b3865b844 paramSoundCloudTrackActivity)
  {
    this.outer = paramSoundCloudTrackActivity;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
