package app.media;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;

import java.io.IOException;

public class ErrorListener implements MediaSourceEventListener {
  public final ThumbnailPlayer player;

  public ErrorListener(ThumbnailPlayer playbackController) {
    super();
    this.player = playbackController;
  }

  @Override
  public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    // Only unrecognized-format errors are handled. Message 11 goes to the UI handler when one is
    // set, while message 3 (load failed) is always sent to the worker handler.
    if (error instanceof UnrecognizedInputFormatException) {
      if (this.player.uiHandler != null) {
        this.player.uiHandler.sendEmptyMessage(11);
      }
      this.player.handler.obtainMessage(ThumbnailPlayer.MSG_LOAD_FAILED).sendToTarget();
    }
  }
}
