/*
 * Forwards a loader's result for one AudioItem to the activity, and keeps the loader's message as
 * the activity's progress message for two progress codes.
 */
package com.fenrorio.tiengmuadengu;

final class AudioplayerActivity$16 implements AudioLoader.ProgressListener
{
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onResult(LoadResult result)
	{
		activity.onLoadResult(item, result);
	}

	@Override
	public final void onProgress(String message, int progressPercent)
	{
		// Only -3 and -1 replace progressMessage; every other value leaves it unchanged.
		if (progressPercent == -3 || progressPercent == -1)
		{
	        activity.progressMessage = message;
		}
	}
}
