package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627287674_73e1522ea6$18
	implements Runnable
{

	final Audioplayer_1627287674_73e1522ea6 outer;
	final AudioItem item; 

	Audioplayer_1627287674_73e1522ea6$18(Audioplayer_1627287674_73e1522ea6 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	/**
	 * Fills the dialog fields without track info. Unlike the track info callback, updateViews
	 * runs here before trackInfoReady is set.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.cancelInfoTimeout();
		outer.updateViews();
		outer.dialogTitle = item.title;
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogGenre = "";
		outer.dialogComment = "";
		outer.dialogFileName = item.fileName;
		outer.prepareInfoDialog();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
