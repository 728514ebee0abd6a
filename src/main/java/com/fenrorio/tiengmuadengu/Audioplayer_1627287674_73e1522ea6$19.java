/*
 * Runnable bound to one player that reports a missing track info result, using the player itself
 * as the context for the unable_to_get_track_info toast.
 */
package com.fenrorio.tiengmuadengu;

import android.widget.Toast;

final class Audioplayer_1627287674_73e1522ea6$19
	implements Runnable
{

	final Audioplayer_1627287674_73e1522ea6 outer;

	Audioplayer_1627287674_73e1522ea6$19(Audioplayer_1627287674_73e1522ea6 audioplayer)
	{
		outer = audioplayer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Closes dialog 3 and shows a long toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
