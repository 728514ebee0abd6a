/*
 * Shows received track info for one item: clears dialog 3 and the info timeout, fills the
 * activity's info fields, then shows dialog 2; title and description come from the item.
 */
package com.fenrorio.tiengmuadengu;

final class TrackInfoResultCallback
  implements TrackInfoCallback
{
  final AudioPlayerActivity outer;
  final AudioItem item;

  TrackInfoResultCallback(AudioPlayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.cancelInfoTimeout();
    this.outer.infoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and genre blank.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.prepareInfoDialog();
    this.outer.infoRequested = true;
    this.outer.updateViews();
    this.outer.showDialog(2);
  }
}
