package com.fenrorio.tiengmuadengu;

/**
 * Load and display Track Info.
 */
final class Audioplayer_1627288305_352ca4a672$17 implements TrackInfoCallback
{
	final Audioplayer_1627288305_352ca4a672 outer;

	Audioplayer_1627288305_352ca4a672$17(Audioplayer_1627288305_352ca4a672 myOuter, AudioItem paramAudioItem)
	{
		this.outer = myOuter;
		this.audioItem = paramAudioItem;
	}

	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
		outer.removeDialog(3);
		Audioplayer_1627288305_352ca4a672.access$5300(outer);

		outer.trackInfoName = audioItem.name;
		// Without track info, the fields are cleared rather than left holding a previous track's
		// values.
		if (paramTrackInfo != null)
		{
			outer.trackInfoTitle = paramTrackInfo.title;
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
		}
		else
		{
			outer.trackInfoTitle = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoDetails = "";

		outer.trackInfoLocation = audioItem.location;

		Audioplayer_1627288305_352ca4a672.access$5100(outer);

		// The flag is set only after every trackInfo field is filled in, and before dialog 2 is
		// shown.
		outer.trackInfoLoaded = true;
		Audioplayer_1627288305_352ca4a672.access$5500(outer);
		outer.showDialog(2);
	}
}
