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
		// Same steps as the TrackInfo callback with no info, but access$5500 runs before the
		// fields are set rather than after.
		activity.removeDialog(3);

		AudioplayerActivity.access$5300(activity);
		AudioplayerActivity.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		
		AudioplayerActivity.access$5100(activity);

		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
