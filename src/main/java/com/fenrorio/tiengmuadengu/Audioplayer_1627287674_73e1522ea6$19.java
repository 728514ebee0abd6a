package com.fenrorio.tiengmuadengu;

import android.widget.Toast;

final class Audioplayer_1627287674_73e1522ea6$19
	implements Runnable
{

	final Audioplayer_1627287674_73e1522ea6 this$0;

	Audioplayer_1627287674_73e1522ea6$19(Audioplayer_1627287674_73e1522ea6 audioplayer)
	{
		this$0 = audioplayer;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
