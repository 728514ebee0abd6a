package com.fenrorio.tiengmuadengu;

import android.widget.Toast;

final class Audioplayer_1627288212_91b5da8769$19 implements Runnable
{
  final Audioplayer_1627288212_91b5da8769 this$0;

  Audioplayer_1627288212_91b5da8769$19(Audioplayer_1627288212_91b5da8769 paramActivity)
  {
    this.this$0 = paramActivity;
  }

  public final void run()
  {
    this.this$0.removeDialog(3);
    // Closes dialog 3 and shows a Toast with duration 1, which is LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
