/*
 * Handles track info looked up for one audio item. It copies artist, album and year into the
 * activity's detail fields, or empty strings when the info is null. The title and path always come
 * from the item, and the comment is cleared.
 */
package com.fenrorio.tiengmuadengu;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audioplayer_1627287870_551491d619 activity;
	final AudioItem audioItem;
	
	TrackInfoLoadedCallback(final Audioplayer_1627287870_551491d619 activity, final AudioItem audioItem) {
		super();
		
		this.activity = activity;
		this.audioItem = audioItem;
	}	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 and cancels the pending info timeout.
		activity.removeDialog(3);
		activity.cancelInfoTimeout();
		
		activity.detailTitle = audioItem.title;		
		if (trackInfo != null) {
			activity.detailArtist = trackInfo.artist;
			activity.detailAlbum = trackInfo.album;
			activity.detailYear = trackInfo.year;				
		}
		else {
			activity.detailArtist = "";
			activity.detailAlbum = "";
			activity.detailYear = "";
		}
		activity.detailComment = "";
		activity.detailPath = audioItem.path;
		
		activity.prepareInfoDialog();			
		activity.detailsReady = true;
		// The views are refreshed only after detailsReady is set, whereas
		// TrackInfoFallbackRunnable refreshes them before filling the details.
		activity.updateViews();
		
		activity.showDialog(2);					
	}
}
