package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627287674_73e1522ea6$18
	implements Runnable
{

	final Audioplayer_1627287674_73e1522ea6 this$0;
	final AudioItem item; 

	Audioplayer_1627287674_73e1522ea6$18(Audioplayer_1627287674_73e1522ea6 audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		item = audioitem;
	}

	/**
	 * Fills the dialog fields without track info. Unlike $17, access$5500 runs here before
	 * trackInfoReady is set.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1627287674_73e1522ea6.access$5300(this$0);
		Audioplayer_1627287674_73e1522ea6.access$5500(this$0);
		this$0.dialogTitle = item.title;
		this$0.dialogArtist = "";
		this$0.dialogAlbum = "";
		this$0.dialogGenre = "";
		this$0.dialogComment = "";
		this$0.dialogFileName = item.fileName;
		Audioplayer_1627287674_73e1522ea6.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
