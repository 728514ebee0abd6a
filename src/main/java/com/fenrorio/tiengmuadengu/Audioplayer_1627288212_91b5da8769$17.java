package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627288212_91b5da8769$17 implements TrackInfoCallback
{
  final Audioplayer_1627288212_91b5da8769 this$0;
  final AudioItem val$a;

  Audioplayer_1627288212_91b5da8769$17(Audioplayer_1627288212_91b5da8769 paramActivity, AudioItem paramAudioItem)
  {
    this.this$0 = paramActivity;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
	  // Closes dialog 3 before filling the fields that dialog 2 shows.
	  this.this$0.removeDialog(3);
	  Audioplayer_1627288212_91b5da8769.access$5300(this.this$0);
	  this.this$0.trackInfoPath = this.val$a.path;
	  if (paramTrackInfo != null)
	  {
		  this.this$0.trackInfoTitle = paramTrackInfo.title;
		  this.this$0.trackInfoArtist = paramTrackInfo.artist;
		  this.this$0.trackInfoAlbum = paramTrackInfo.album;
	  }
	  else
	  {
		  // Without track info, the fields are blanked so no values from an earlier item remain.
		  // The comment is always cleared.
		  this.this$0.trackInfoTitle = "";
		  this.this$0.trackInfoArtist = "";
		  this.this$0.trackInfoAlbum = "";
	  }
	  this.this$0.trackInfoComment = "";
	  this.this$0.trackInfoName = this.val$a.name;
	  Audioplayer_1627288212_91b5da8769.access$5100(this.this$0);
	  // Set before showDialog(2) so the dialog sees complete data.
	  this.this$0.trackInfoReady = true;
	  Audioplayer_1627288212_91b5da8769.access$5500(this.this$0);
	  this.this$0.showDialog(2);
  }
}
