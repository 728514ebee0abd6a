package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627287674_73e1522ea6$17 implements TrackInfoCallback
{
	final Audioplayer_1627287674_73e1522ea6 this$0;
	final AudioItem item;

	Audioplayer_1627287674_73e1522ea6$17(Audioplayer_1627287674_73e1522ea6 audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		item = audioitem;
	}

	/**
	 * Replaces dialog 3 with dialog 2 and fills in its fields. Null track info gives empty strings
	 * rather than null for artist, album and genre.
	 */
	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1627287674_73e1522ea6.access$5300(this$0);
		this$0.dialogTitle = item.title;
		if (trackinfo != null)
		{
			this$0.dialogArtist = trackinfo.artist;
			this$0.dialogAlbum = trackinfo.album;
			this$0.dialogGenre = trackinfo.genre;
		} else
		{
			this$0.dialogArtist = "";
			this$0.dialogAlbum = "";
			this$0.dialogGenre = "";
		}
		this$0.dialogComment = "";
		this$0.dialogFileName = item.fileName;
		Audioplayer_1627287674_73e1522ea6.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1627287674_73e1522ea6.access$5500(this$0);
		this$0.showDialog(2);
	}
}
