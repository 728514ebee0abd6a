/*
 * Reports a failed track-info fetch to the user, passing the player as the Toast's context.
 */
package com.fenrorio.tiengmuadengu;

import android.widget.Toast;

final class Audioplayer_1627288212_91b5da8769$19 implements Runnable
{
  final Audioplayer_1627288212_91b5da8769 outer;

  Audioplayer_1627288212_91b5da8769$19(Audioplayer_1627288212_91b5da8769 outer)
  {
    this.outer = outer;
  }

  public final void run()
  {
    this.outer.removeDialog(3);
    // Closes dialog 3 and shows a long Toast.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
