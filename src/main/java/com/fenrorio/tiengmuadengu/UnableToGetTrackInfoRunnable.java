package com.fenrorio.tiengmuadengu;

import android.widget.Toast;

/**
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audioplayer_1627287870_551491d619 activity;
	
	UnableToGetTrackInfoRunnable(final Audioplayer_1627287870_551491d619 activity) {
		super();
		
		this.activity = activity;
	}	
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
