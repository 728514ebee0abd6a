/*
 * Receives track info for one audio item, closes dialog 3 and its timeout, fills the outer
 * object's trackInfo fields, using empty strings when the info is null, then prepares the info
 * dialog and shows dialog 2.
 */
package com.fenrorio.tiengmuadengu;

/**
 * Load and display Track Info.
 */
final class Audioplayer_1627288305_352ca4a672$17 implements TrackInfoCallback
{
	final Audioplayer_1627288305_352ca4a672 outer;

	Audioplayer_1627288305_352ca4a672$17(Audioplayer_1627288305_352ca4a672 myOuter, AudioItem audioItem)
	{
		this.outer = myOuter;
		this.audioItem = audioItem;
	}

	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.cancelInfoTimeout();

		outer.trackInfoName = audioItem.name;
		if (trackInfo != null)
		{
			outer.trackInfoTitle = trackInfo.title;
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
		}
		else
		{
			outer.trackInfoTitle = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		// Details are cleared in both cases, and the location comes from the item rather than from
		// the track info.
		outer.trackInfoDetails = "";

		outer.trackInfoLocation = audioItem.location;

		// All fields are filled before prepareInfoDialog and showDialog(2) are called.
		outer.prepareInfoDialog();

		outer.trackInfoLoaded = true;
		outer.updateViews();
		outer.showDialog(2);
	}
}
