package com.fenrorio.tiengmuadengu;

/**
 * Gives the same fields as TrackInfoLoadedCallback with no track info: only title and path are
 * filled, and the rest are empty strings.
 */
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
		Audioplayer_1627287870_551491d619.access$5300(activity);
		Audioplayer_1627287870_551491d619.access$5500(activity);
		
		activity.detailTitle = audioItem.title;							
		activity.detailArtist = "";
		activity.detailAlbum = "";
		activity.detailYear = "";
		activity.detailComment = "";
		activity.detailPath = audioItem.path;
		
		Audioplayer_1627287870_551491d619.access$5100(activity);			
		activity.detailsReady = true;
		activity.showDialog(2);					
	}
}
