/*
 * Handles player callbacks for one row of VideoListAdapter: it shows an error text on failure,
 * clears it once the player leaves the idle state, and on each video size change writes a quality
 * label and a resolution text for the row.
 */
package app.media;

import com.video.common.VideoView;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

import app.download.DownloadItem;

import java.util.Locale;

public class VideoListener implements VideoView.BaseVideoListener {
  public final VideoListAdapter adapter;
  public final VideoListAdapter.ViewHolder holder;

  public VideoListener(VideoListAdapter adapter, VideoListAdapter.ViewHolder holder) {
    this.adapter = adapter;
    this.holder = holder;
  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    holder.videoView.setCustomErrorMessage(SelfApplication.instance.getString(R.string.error_text_unknown));
    // Notifies the fragment only while it is attached, passing the row's current adapter position.
    if (adapter.fragment.isAdded()) {
      adapter.fragment.onPageSelected(holder.getAdapterPosition());
    }
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Any state past STATE_IDLE clears the error text set by the error callback.
    if (playbackState > Player.STATE_IDLE) {
      holder.videoView.setCustomErrorMessage(null);
    }
  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    // A holder not bound to any position reports -1, and that would throw in the list lookup
    // below.
    if (holder.getAdapterPosition() < 0) {
      return;
    }
    DownloadItem item = adapter.items.get(holder.getAdapterPosition());
    // Heights map to the smallest bracket that fits: 1280x720 gives "720p" and 1920x1088 gives
    // "4K". Heights above 2160 leave the label unchanged.
    if (height <= 240) {
      item.label = "240p";
    } else if (height <= 360) {
      item.label = "360p";
    } else if (height <= 480) {
      item.label = "480p";
    } else if (height <= 720) {
      item.label = "720p";
    } else if (height <= 1080) {
      item.label = "1080p";
    } else if (height <= 2160) {
      item.label = "4K";
    }

    // Stored on the adapter rather than the row, so all rows bound later use the last reported
    // ratio; 1280x720 gives about 1.78.
    adapter.aspectRatio = width * 1.0f/height;
    holder.textView.setText(String.format(Locale.US, "%dx%d", width, height));
  }
}
