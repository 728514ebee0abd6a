/*
 * Forwards the load result for one audio item to the activity. It keeps the message for codes -3
 * and -1 as the activity's last error message and ignores other codes.
 */
package com.fenrorio.tiengmuadengu;

final class TrackLoadCallback implements TrackLoader.ProgressListener {
	final Audioplayer_1627287870_551491d619 activity;
	final AudioItem audioItem;
	
	TrackLoadCallback(final Audioplayer_1627287870_551491d619 activity, final AudioItem audioItem) {
		super();
		
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		activity.onLoadResult(audioItem, result);
	}
	
	@Override
	public final void onMessage(String message, int code) {
		if (code == -3 || code == -1) {
			activity.lastErrorMessage = message;
		}
	}
}
