/*
 * Forwards the load result for one captured audio item to the player's onLoadResult; on error it
 * stores the message on the player only for codes -3 and -1, and ignores other codes.
 */
package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627287674_73e1522ea6$16 implements TrackLoader.ProgressListener
{
	final Audioplayer_1627287674_73e1522ea6 outer;
	final AudioItem item;

	Audioplayer_1627287674_73e1522ea6$16(Audioplayer_1627287674_73e1522ea6 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		outer.onLoadResult(item, loadresult);
	}

	@Override
	public final void onError(String errorMessage, int loadResult)
	{
		if (loadResult == -3 || loadResult == -1)
			outer.loadErrorMessage = errorMessage;
	}
}
