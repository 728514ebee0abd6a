/*
 * Fills the activity's info fields for one item from a TrackInfo, using empty strings when none
 * arrives, then closes dialog 3 and opens dialog 2.
 */
package com.fenrorio.tiengmuadengu;

final class AudioplayerActivity$17 implements TrackInfoCallback
{
	final AudioplayerActivity activity;
	final AudioItem item;
	
	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);

		activity.cancelInfoTimeout();
		activity.infoTitle = item.title;
		// A null trackInfo blanks artist, album and genre instead of keeping the previous item's
		// values.
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;

		activity.prepareInfoDialog();

		activity.trackInfoShown = true;
		activity.updateViews();
		activity.showDialog(2);
	}
}
