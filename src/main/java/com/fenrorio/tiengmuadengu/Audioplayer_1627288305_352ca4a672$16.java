/*
 * Tag-loading callback bound to one audio item: it passes the final result, with that item, to the
 * outer object's onLoadResult, and lets progress reports set the outer object's failedFilename.
 */
package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627288305_352ca4a672$16 implements TagLoader.ProgressListener
{
	final Audioplayer_1627288305_352ca4a672 outer;

	Audioplayer_1627288305_352ca4a672$16(Audioplayer_1627288305_352ca4a672 myOuter, AudioItem audioItem)
	{
		this.outer = myOuter;
		this.audioItem = audioItem;
	}

	final AudioItem audioItem;

	/** TagLoader Callback */
	@Override
	public final void onResult(LoadResult result)
	{
		outer.onLoadResult(audioItem, result);
	}

	/** TagLoader Callback; remembers the file on error codes -3 and -1 */
	@Override
	public final void onProgress(String filename, int parseCode)
	{
		// Any other code leaves failedFilename unchanged, so it holds the last file reported with
		// -3 or -1.
		if (parseCode == -3 ||
			parseCode == -1)
			outer.failedFilename = filename;
	}
}
