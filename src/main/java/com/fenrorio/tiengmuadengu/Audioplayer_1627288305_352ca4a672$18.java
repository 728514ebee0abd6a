/*
 * Fallback for one audio item that shows the info dialog with only the item's name and location
 * and empty tag, detail and album fields.
 */
package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627288305_352ca4a672$18 implements Runnable
{
	final Audioplayer_1627288305_352ca4a672 outer;

	Audioplayer_1627288305_352ca4a672$18(Audioplayer_1627288305_352ca4a672 myOuter, AudioItem audioItem)
	{
		this.outer = myOuter;
		this.audioItem = audioItem;
	}

	final AudioItem audioItem;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.cancelInfoTimeout();
		// Here updateViews runs before the fields and trackInfoLoaded are set, whereas the
		// track-info callback sets them first.
		outer.updateViews();

		outer.trackInfoName = audioItem.name;
		outer.trackInfoTitle = "";
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoDetails = "";
		outer.trackInfoLocation = audioItem.location;

		outer.prepareInfoDialog();

		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
