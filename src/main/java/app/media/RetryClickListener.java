/*
 * Hides a row's error message and starts playback again if a player is attached.
 */
package app.media;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {
  public final VideoListAdapter.ViewHolder holder;

  public RetryClickListener(VideoListAdapter adapter, VideoListAdapter.ViewHolder holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View v) {
    holder.videoView.setCustomErrorMessage(null);
    if (holder.videoView.getPlayer() != null) {
      holder.videoView.getPlayer().setPlayWhenReady(true);
    }
  }
}
