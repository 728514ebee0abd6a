/*
 * Forwards a track loader's result for one item to the activity's onLoadResult and keeps some
 * error messages.
 */
package com.fenrorio.tiengmuadengu;

final class ProgressResultListener
  implements TrackLoader.ProgressListener
{
  final AudioPlayerActivity outer;
  final AudioItem item;

  ProgressResultListener(AudioPlayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(LoadResult loadResult)
  {
    this.outer.onLoadResult(this.item, loadResult);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.outer.errorMessage = message;
  }
}
