/*
 * Shows dialog 2 for one item without fetched track info. It closes dialog 3, stops the info
 * timeout, and fills in only the item's path and name.
 */
package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627288212_91b5da8769$18 implements Runnable
{
  final Audioplayer_1627288212_91b5da8769 outer;
  final AudioItem item;

  Audioplayer_1627288212_91b5da8769$18(Audioplayer_1627288212_91b5da8769 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.cancelInfoTimeout();
    // Unlike the track-info callback, updateViews runs here before the fields are filled and
    // before trackInfoReady is set.
    this.outer.updateViews();
    this.outer.trackInfoPath = this.item.path;
    this.outer.trackInfoTitle = "";
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoComment = "";
    this.outer.trackInfoName = this.item.name;
    this.outer.prepareInfoDialog();
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
