/*
 * Shows item info without track metadata: fills title and description from the item, clears the
 * rest, then shows dialog 2.
 */
package com.fenrorio.tiengmuadengu;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final AudioPlayerActivity outer;
  final AudioItem item;

  ShowTrackInfoRunnable(AudioPlayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.cancelInfoTimeout();
    this.outer.updateViews();
    this.outer.infoTitle = this.item.title;
    // Blanking these keeps values left from an earlier track out of the dialog.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.prepareInfoDialog();
    this.outer.infoRequested = true;
    this.outer.showDialog(2);
  }
}
