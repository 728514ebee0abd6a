package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627288305_352ca4a672$18 implements Runnable
{
	final Audioplayer_1627288305_352ca4a672 outer;

	Audioplayer_1627288305_352ca4a672$18(Audioplayer_1627288305_352ca4a672 myOuter, AudioItem paramAudioItem)
	{
		this.outer = myOuter;
		this.audioItem = paramAudioItem;
	}

	final AudioItem audioItem;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1627288305_352ca4a672.access$5300(outer);
		Audioplayer_1627288305_352ca4a672.access$5500(outer);

		outer.trackInfoName = audioItem.name;
		// Only name and location are known here. The other fields are cleared so no earlier
		// track's values are displayed.
		outer.trackInfoTitle = "";
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoDetails = "";
		outer.trackInfoLocation = audioItem.location;

		Audioplayer_1627288305_352ca4a672.access$5100(outer);

		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
