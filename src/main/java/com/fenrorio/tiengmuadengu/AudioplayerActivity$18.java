package com.fenrorio.tiengmuadengu;

final class AudioplayerActivity$18 implements Runnable
{
	final AudioplayerActivity activity;
	final AudioItem item;
	
	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same steps as the TrackInfo callback with no info, but updateViews runs before the
		// fields are set rather than after.
		activity.removeDialog(3);

		activity.cancelInfoTimeout();
		activity.updateViews();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		
		activity.prepareInfoDialog();

		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
