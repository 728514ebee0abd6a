/*
 * Closes the activity's dialog with id 3 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.fenrorio.tiengmuadengu;

import android.widget.Toast;

final class TrackInfoErrorNotice implements Runnable {
	final Audioplayer_1627287580_e107c3dc1f outer;
	TrackInfoErrorNotice(Audioplayer_1627287580_e107c3dc1f outer) {
		this.outer = outer;
	}
	@Override public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
