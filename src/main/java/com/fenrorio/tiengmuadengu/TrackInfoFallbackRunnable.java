/*
 * Fills the activity's track details from the audio item alone, using its title and path and
 * leaving artist, album, year and comment empty. It then closes dialog 3, cancels the info timeout
 * and shows dialog 2.
 */
package com.fenrorio.tiengmuadengu;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1627287870_551491d619 activity;
	final AudioItem audioItem;
	
	TrackInfoFallbackRunnable(final Audioplayer_1627287870_551491d619 activity, final AudioItem audioItem) {
		super();
		
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelInfoTimeout();
		activity.updateViews();
		
		activity.detailTitle = audioItem.title;							
		activity.detailArtist = "";
		activity.detailAlbum = "";
		activity.detailYear = "";
		activity.detailComment = "";
		activity.detailPath = audioItem.path;
		
		activity.prepareInfoDialog();			
		// Set after prepareInfoDialog and before showDialog(2).
		activity.detailsReady = true;
		activity.showDialog(2);					
	}
}
