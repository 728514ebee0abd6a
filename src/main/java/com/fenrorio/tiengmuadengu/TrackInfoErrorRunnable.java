/*
 * Reports a failed track-info request by closing the activity's dialog 3 and showing a long toast
 * message.
 */
package com.fenrorio.tiengmuadengu;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final AudioPlayerActivity outer;

  TrackInfoErrorRunnable(AudioPlayerActivity activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
