/*
 * Reacts when the links list comes to rest. The first attached child must sit exactly centred; its
 * position becomes the selected index, and a preview of its video is started. TrimControls are
 * then reset and bound to that holder's player. If the same URL is already playing with the
 * preview loader off and the player's worker thread is still alive, only the trimmer is shown. In
 * every case that reaches the end, the controls get the selected item's size.
 */
package app.media;

import android.os.HandlerThread;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.video.common.IndicatorView;
import com.video.common.VideoView;
import com.drasavik.videocutter.R;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.core.PlayerController;
import app.core.PlayerIndicatorListener;
import app.download.DownloadItem;

public class SnapScrollListener extends RecyclerView.OnScrollListener {
  public final LinkFetchFragment owner;

  public SnapScrollListener(LinkFetchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
      return;
    }
    // Only the first attached child is checked, and the centring test below must pass before
    // anything changes.
    View viewAtPositionCenter = recyclerView.getChildAt(0);
    if (viewAtPositionCenter == null) {
      return;
    }
    int childMeasuredWidth = viewAtPositionCenter.getWidth();
    // Integer division is used here: with a list 1080 wide and a child 800 wide, leftPos is 540 -
    // 400 = 140, and the child's left edge must equal 140 exactly.
    int leftPos = (recyclerView.getWidth() / 2) - (childMeasuredWidth / 2);

    // While the list is still off-centre after a scroll, the selection is left unchanged.
    if (viewAtPositionCenter.getLeft() != leftPos) {
      return;
    }
    LinkFetchFragment.setScrolling(owner, true);
    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(viewAtPositionCenter);
    VideoListAdapter.ViewHolder viewHolder = (VideoListAdapter.ViewHolder) holder;

    // A holder with no adapter position, for example during a layout change, stops the method
    // before the selection is updated.
    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
      return;
    }
    LinkFetchFragment.setSelectedIndex(owner, viewHolder.getAdapterPosition());

    // For an item without a visible video, the trimmer is hidden and the preview and size update
    // are skipped.
    if (viewHolder.videoView == null || viewHolder.videoView.getVisibility() != View.VISIBLE) {
      LinkFetchFragment.hideTrimmer(owner);
      return;
    }

    String url = null;
    // With the preview loader on, the smallest item is played, not the selected one.
    if (LinkFetchFragment.isPreviewLoaderEnabled(owner)) {
      // Strict less-than keeps the earliest of equal sizes: for sizes 5, 3, 3 the first item of
      // size 3 is picked.
      DownloadItem item = null;
      for (DownloadItem i: LinkFetchFragment.getAdapter(owner).items) {
        if (item == null || i.size < item.size) {
          item = i;
        }
      }
      url = item.url;
    } else {
      url = LinkFetchFragment.getAdapter(owner).items.get(LinkFetchFragment.getSelectedIndex(owner)).url;
    }

    // needLoad becomes false only when the same URL is playing, the preview loader is off and the
    // worker thread is alive.
    boolean needLoad = true;
    if (LinkFetchFragment.getPlayer(owner) != null) {
      PreviewSource playing = LinkFetchFragment.getPlayer(owner).previewSource;
      boolean samePlaying = playing != null && url.equals(playing.url);
      if (samePlaying && !LinkFetchFragment.isPreviewLoaderEnabled(owner)) {
        HandlerThread thread = LinkFetchFragment.getPlayer(owner).workerThread;
        boolean inprogress = thread != null && thread.isAlive();
        if (inprogress) {
          LinkFetchFragment.showTrimmerFromTask(owner);
          needLoad = false;
        }
      }
    }
    if (needLoad) {
      // The preview plays from 0 with Long.MIN_VALUE as the end, unlike loadClip, which passes an
      // explicit start and end.
      owner.playPreview(url, 0, Long.MIN_VALUE);

      TrimControls controls = LinkFetchFragment.getControls(owner);
      VideoView videoView = viewHolder.videoView;
      controls.videoUrl = url;
      // New TrimmingParams and TimeLine drop the previous item's range, and duration stays 0 until
      // a ready player supplies one.
      controls.trimmingParams = controls.new TrimmingParams();
      controls.timeLine = controls.new TimeLine();
      controls.duration = 0L;
      SimpleExoPlayer oldPlayer = controls.player;
      // The listener is taken off the old player so that its events no longer reach these
      // controls.
      if (oldPlayer != null) {
        Player.EventListener listener = controls.playerListener;
        oldPlayer.removeListener(listener);
        controls.player = null;
      }
      controls.refresh();
      IndicatorView indicator = controls.indicator;
      indicator.setRange(0L, -1L);
      controls.progressUpdater.running = false;
      controls.indicator.reset();
      // This cast requires controls.listener to be a TrimModeListener, or it throws
      // ClassCastException.
      LinkFetchFragment.getActionButton(((TrimModeListener) controls.listener).owner)
          .setImageResource(R.drawable.ic_file_download_black_24dp);
      controls.trimButton.setEnabled(false);
      controls.modeButton.setEnabled(false);
      controls.player = videoView.getPlayer();
      SimpleExoPlayer newPlayer = controls.player;
      if (newPlayer != null) {
        // Only a player that is already ready sets the duration here; otherwise the duration stays
        // 0.
        if (newPlayer.getPlaybackState() == Player.STATE_READY) {
          controls.listener.onModeExit();
          // Milliseconds are converted to microseconds, so 12,000 ms becomes 12,000,000, and
          // C.TIME_UNSET maps to -1.
          controls.duration = controls.player.getDuration() != C.TIME_UNSET
              ? controls.player.getDuration() * 1000L
              : -1L;
          TrimControls.TimeLine timeLine = controls.timeLine;
          TrimControls.TimeLine.setEnd(timeLine, timeLine.duration = controls.duration);
          controls.indicator.setDuration(controls.timeLine.duration);
          controls.refresh();
          SimpleExoPlayer readyPlayer = controls.player;
          // The progress updater starts only when the player is set to play once ready.
          if (readyPlayer.getPlayWhenReady()) {
            controls.progressUpdater.start();
          }
        }
        SimpleExoPlayer current = controls.player;
        Player.EventListener listener = controls.playerListener;
        current.addListener(listener);
        // The range listener is bound to this URL, so range changes apply to the item that was
        // just selected.
        controls.indicator.setOnRangeChangeListener(new TrimRangeListener(controls, owner, url));
        // A single tap inside the range seeks this player (SeekGestureListener).
        controls.indicator.seekListener = new PlayerIndicatorListener(new PlayerController(current));
      }
    }

    // The size always comes from the selected item, even when the URL came from the smallest
    // item.
    LinkFetchFragment.getControls(owner).setItemSize(
        LinkFetchFragment.getAdapter(owner).items.get(LinkFetchFragment.getSelectedIndex(owner)).size);
  }
}
