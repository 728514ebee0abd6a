/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the outer
 * object as the toast's context.
 */
package com.fenrorio.tiengmuadengu;

import android.widget.Toast;

final class Audioplayer_1627288305_352ca4a672$19 implements Runnable
{
	final Audioplayer_1627288305_352ca4a672 outer;

	Audioplayer_1627288305_352ca4a672$19(Audioplayer_1627288305_352ca4a672 myOuter)
	{
		this.outer = myOuter;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
