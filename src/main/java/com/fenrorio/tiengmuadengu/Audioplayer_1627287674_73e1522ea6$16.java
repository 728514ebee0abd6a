package com.fenrorio.tiengmuadengu;

/**
 * Reports load progress for one item back to the player.
 */
final class Audioplayer_1627287674_73e1522ea6$16 implements TrackLoader.ProgressListener
{
	final Audioplayer_1627287674_73e1522ea6 this$0;
	final AudioItem item;

	Audioplayer_1627287674_73e1522ea6$16(Audioplayer_1627287674_73e1522ea6 audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		Audioplayer_1627287674_73e1522ea6.access$3300(this$0, item, loadresult);
	}

	@Override
	public final void onError(String errorMessage, int loadResult)
	{
		// Only results -3 and -1 keep the message; other error codes are dropped.
		if (loadResult == -3 || loadResult == -1)
			this$0.loadErrorMessage = errorMessage;
	}
}
