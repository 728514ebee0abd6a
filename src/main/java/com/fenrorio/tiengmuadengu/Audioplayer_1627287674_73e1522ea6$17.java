/*
 * Fills the player's info dialog fields for one item when track info arrives. It removes dialog 3,
 * stops the info timeout, and takes the title and file name from the item. Artist, album and genre
 * come from the info, or are empty when it is null. It then marks the info ready, refreshes the
 * views and shows dialog 2.
 */
package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627287674_73e1522ea6$17 implements TrackInfoCallback
{
	final Audioplayer_1627287674_73e1522ea6 outer;
	final AudioItem item;

	Audioplayer_1627287674_73e1522ea6$17(Audioplayer_1627287674_73e1522ea6 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.cancelInfoTimeout();
		outer.dialogTitle = item.title;
		if (trackinfo != null)
		{
			outer.dialogArtist = trackinfo.artist;
			outer.dialogAlbum = trackinfo.album;
			outer.dialogGenre = trackinfo.genre;
		} else
		{
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
			outer.dialogGenre = "";
		}
		outer.dialogComment = "";
		outer.dialogFileName = item.fileName;
		outer.prepareInfoDialog();
		outer.trackInfoReady = true;
		outer.updateViews();
		outer.showDialog(2);
	}
}
