package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627288212_91b5da8769$18 implements Runnable
{
  final Audioplayer_1627288212_91b5da8769 this$0;
  final AudioItem val$a;

  Audioplayer_1627288212_91b5da8769$18(Audioplayer_1627288212_91b5da8769 paramActivity, AudioItem paramAudioItem)
  {
    this.this$0 = paramActivity;
    this.val$a = paramAudioItem;
  }

  public final void run()
  {
    // Used when no metadata is available. It closes dialog 3 and shows dialog 2 with only the path
    // and name filled in.
    this.this$0.removeDialog(3);
    Audioplayer_1627288212_91b5da8769.access$5300(this.this$0);
    Audioplayer_1627288212_91b5da8769.access$5500(this.this$0);
    this.this$0.trackInfoPath = this.val$a.path;
    this.this$0.trackInfoTitle = "";
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoName = this.val$a.name;
    Audioplayer_1627288212_91b5da8769.access$5100(this.this$0);
    // Set before showDialog(2) so the dialog sees complete data.
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
