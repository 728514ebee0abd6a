/*
 * Progress listener for one item: it forwards the item's load result to the player and keeps the
 * message for codes -3 and -1 as the player's load error message.
 */
package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627288212_91b5da8769$16 implements AudioItemLoader.ProgressListener
{
  final Audioplayer_1627288212_91b5da8769 outer;
  final AudioItem item;

  Audioplayer_1627288212_91b5da8769$16(Audioplayer_1627288212_91b5da8769 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  @Override
  public final void onLoaded(LoadResult result) {
    this.outer.onLoadResult(this.item, result);
  }

  @Override
  public final void onMessage(String message, int code) {
    // Messages with any other code are dropped, and the earlier error message stays in place.
    if ((code == -3) || (code == -1) )
    	this.outer.loadErrorMessage = message;
  }
}
