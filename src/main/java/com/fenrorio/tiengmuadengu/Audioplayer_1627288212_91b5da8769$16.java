package com.fenrorio.tiengmuadengu;

final class Audioplayer_1627288212_91b5da8769$16 implements AudioItemLoader.ProgressListener
{
  final Audioplayer_1627288212_91b5da8769 this$0;
  final AudioItem val$a;

  Audioplayer_1627288212_91b5da8769$16(Audioplayer_1627288212_91b5da8769 paramActivity, AudioItem paramAudioItem)
  {
    this.this$0 = paramActivity;
    this.val$a = paramAudioItem;
  }
  @Override
  public final void onLoaded(LoadResult paramLoadResult) {
    Audioplayer_1627288212_91b5da8769.access$3300(this.this$0, this.val$a, paramLoadResult);
  }

  @Override
  public final void onMessage(String paramString, int paramInt) {
    // Only codes -3 and -1 keep their message as the load error. All other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1) )
    	this.this$0.loadErrorMessage = paramString;
  }
}
