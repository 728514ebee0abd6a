/*
 * Called with the track info for one item: fills the player's track-info fields and then shows
 * dialog 2.
 */
package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627288212_91b5da8769$17 implements TrackInfoCallback
{
  final Audioplayer_1627288212_91b5da8769 outer;
  final AudioItem item;

  Audioplayer_1627288212_91b5da8769$17(Audioplayer_1627288212_91b5da8769 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	  this.outer.removeDialog(3);
	  this.outer.cancelInfoTimeout();
	  this.outer.trackInfoPath = this.item.path;
	  // A null result still opens the dialog, with title, artist and album set to empty strings.
	  if (trackInfo != null)
	  {
		  this.outer.trackInfoTitle = trackInfo.title;
		  this.outer.trackInfoArtist = trackInfo.artist;
		  this.outer.trackInfoAlbum = trackInfo.album;
	  }
	  else
	  {
		  this.outer.trackInfoTitle = "";
		  this.outer.trackInfoArtist = "";
		  this.outer.trackInfoAlbum = "";
	  }
	  this.outer.trackInfoComment = "";
	  this.outer.trackInfoName = this.item.name;
	  this.outer.prepareInfoDialog();
	  // trackInfoReady is set after prepareInfoDialog and before updateViews, so the views refresh
	  // with the flag already set.
	  this.outer.trackInfoReady = true;
	  this.outer.updateViews();
	  this.outer.showDialog(2);
  }
}
