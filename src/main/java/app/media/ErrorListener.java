package app.media;

import d.e.a.a.h.D;
import d.e.a.a.h.m;
import d.e.a.a.h.s;
import d.e.a.a.h.t;

import java.io.IOException;

public class ErrorListener extends m {
  public final PlaybackController player;

  public ErrorListener(PlaybackController playbackController) {
    super();
    this.player = playbackController;
  }

  @Override
  public void a(int windowIndex, s.MediaPeriodId mediaPeriodId, t.LoadEventInfo loadEventInfo, t.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    // Only errors of type D are handled. Message 11 goes to the UI handler only when a callback is
    // set, while message 3 is always sent to the playback handler.
    if (error instanceof D) {
      if (this.player.callback != null) {
        this.player.uiHandler.sendEmptyMessage(11);
      }
      PlaybackController.getHandler(this.player).obtainMessage(3).sendToTarget();
    }
  }
}
