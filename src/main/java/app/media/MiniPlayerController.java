/*
 * Drives a collapsible bottom mini player for a VideoInfo item: bindItem picks or merges the item,
 * refreshState turns its state into panel visibility and playback, and release tears everything
 * down. The ViewStub is inflated lazily by the first showPlayer call, and the views it provides
 * must exist before the progress, guide and click methods run. A SimpleExoPlayer is borrowed from
 * PlayerManager and handed back on close or release. Items with nameLocked show the panel without
 * playback, and their clicks open a restriction dialog instead.
 */
package app.media;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import app.download.AppUtils;
import app.download.DialogUtils;
import app.download.DownloadItem;
import app.download.PlayerManager;
import app.download.VideoInfo;

import java.util.List;

public class MiniPlayerController implements View.OnClickListener {
  public VideoInfo item;
  public Activity activity;
  public String pageTitle;
  public String currentUrl;
  public View panelView;
  public View plateView;
  public ImageView playButton;
  public TextView titleView;
  public View progressView;
  public PlayerView playerView;
  public View indicatorView;
  public ViewStub stubView;
  public SimpleExoPlayer player;
  public ProgressiveMediaSource.Factory mediaSourceFactory;
  public boolean pendingAutoStart;
  public Runnable onClose;
  public ResultCallback<List<DownloadItem>> resultCallback;

  /**
   * Listens on whichever shared player is attached; it is added on attach and removed before the
   * player is handed back, so a returned player holds no reference to this controller.
   */
  public Player.EventListener playerListener = new PlayerEventListener(this);
  // Reloads the source when the bound item's video list changes.
  public VideoInfo.InternalDataObserver dataObserver = this::refreshState;

  public MiniPlayerController(Activity context, ViewStub stub, Runnable onClose, WebView webView, ResultCallback<List<DownloadItem>> resultCallback) {
    activity = context;
    this.resultCallback = resultCallback;
    stubView = stub;
    this.onClose = onClose;
    // The one-time guide is offered only while the preference says it has not yet been shown;
    // maybeAutoStart clears this flag after showing it.
    pendingAutoStart = AppPrefs.shouldShowOnBottomViewGuide();
    mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory(AppUtils.getUserAgent()));
  }

  public void bindItem(VideoInfo item) {
    if (item == null) {
      return;
    }
    // A locked item is bound only when nothing is bound yet, so it never replaces an item that is
    // already showing.
    if (item.nameLocked) {
      if (this.item == null) {
        observe(item);
        this.item = item;
        refreshState();
        maybeAutoStart();
      }
    } else {
      if (this.item != item) {
        // A different item object with the same non-empty sourceUrl is merged into the bound item,
        // which keeps the current observer and player instead of switching.
        if (this.item != null && !TextUtils.isEmpty(this.item.sourceUrl) && this.item.sourceUrl.equals(item.sourceUrl)) {
          this.item.addVideos(item.videos);
        } else {
          // observe runs before the assignment because it unregisters from the old this.item.
          observe(item);
          this.item = item;
        }
        if (panelView != null) {
          panelView.setTranslationY(0);
        }
      }
      refreshState();
      // Checked again because refreshState calls release, which sets item to null, when the item
      // has no videos. A size of -1 marks a video whose size is still unknown, so the progress bar
      // is shown.
      if (this.item != null && this.item.getFirstVideo().size == -1L) {
        setProgressVisible(true);
      }
    }
  }

  /**
   * Moves dataObserver from the bound item to the given one (null: to none).
   */
  public void observe(VideoInfo item) {
    if (this.item != null) {
      this.item.observers.remove(dataObserver);
    }
    if (item != null) {
      item.observers.add(dataObserver);
    }
  }

  public VideoInfo getItem() {
    return item;
  }

  /**
   * Needs a bound item. Playback is reloaded only when the first video's URL differs from
   * currentUrl, so repeated observer callbacks for the same list do not restart the player.
   */
  public final void refreshState() {
    if (item.nameLocked) {
      // A null URL only inflates the panel and sets the title, with no media prepared.
      showPlayer(null);
      panelView.setVisibility(View.VISIBLE);
      indicatorView.setEnabled(false);
      playButton.setVisibility(View.INVISIBLE);
    } else if (item.videos.isEmpty()) {
      release();
    } else if (TextUtils.isEmpty(currentUrl) || !currentUrl.equals(item.getFirstVideo().url)) {
      showPlayer(item.getFirstVideo().url);
      indicatorView.setEnabled(true);
      playButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A shared player that is not idle already holds media, so it is adopted paused. An idle one is
   * handed back, and the first video is prepared from scratch.
   */
  public void attachPlayer() {
    if (playerView != null && item != null && !item.nameLocked) {
      SimpleExoPlayer player = PlayerManager.INSTANCE.acquirePlayer();
      if (player.getPlaybackState() != Player.STATE_IDLE) {
        this.player = player;
        this.player.addListener(playerListener);
        playerView.setPlayer(player);
        setPlayWhenReady(false);
      } else if (item != null && item.getFirstVideo() != null) {
        PlayerManager.INSTANCE.releasePlayer(player);
        showPlayer(item.getFirstVideo().url);
      }
    }
  }

  public final void maybeAutoStart() {
    if (pendingAutoStart && item != null) {
      // True unless the item is locked while the remote config flag "process_archive" is false.
      boolean hasVideo = item.nameLocked && !FirebaseRemoteConfig.getInstance().getBoolean("process_archive") ? false : true;
      if (hasVideo) {
        pendingAutoStart = false;
        showBottomGuide();
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (item == null) {
      return;
    }
    if (v.getId() == R.id.play_button) {
      if (item.nameLocked) {
        DialogUtils.showRestrictDialog((LinkActivity) activity, item.sourceUrl, pageTitle, resultCallback);
      } else {
        // Toggles playback: when AppUtils reports the player as playing it is paused, otherwise
        // started.
        setPlayWhenReady(! AppUtils.isPlaying(player));
      }
    } else if (v == plateView || v == indicatorView) {
      if (item.nameLocked) {
        DialogUtils.showRestrictDialog((LinkActivity) activity, item.sourceUrl, pageTitle, resultCallback);
      } else {
        // Unlocked close: the player is detached and returned before onClose runs.
        if (player != null) {
          player.removeListener(playerListener);
          playerView.setPlayer(null);
          PlayerManager.INSTANCE.releasePlayer(player);
          player = null;
        }
        setProgressVisible(false);
        onClose.run();
      }
      // The event is tracked for locked and unlocked items alike; a plate click gives
      // "whole_view_click" and an indicator click gives "indicator_view_click".
      String event = "indicator_view_click";
      if (v == plateView) {
        event = "whole_view_click";
      }
      Analytics.instance.tracker.track(event, null);
    }
  }

  public final void setPlayWhenReady(boolean playWhenReady) {
    if (player == null) {
      return;
    }
    player.setPlayWhenReady(playWhenReady);
    if (playWhenReady) {
      if (player.getPlaybackState() == Player.STATE_ENDED) {
        // Playback has ended: seek back to the default position of the current window
        player.seekToDefaultPosition();
      }
    }
  }

  public static ImageView getPlayButton(MiniPlayerController controller) {
    return controller.playButton;
  }

  public boolean isPlaying() {
    return AppUtils.isPlaying(player);
  }

  public void showPlayer(String url) {
    if (playerView == null) {
      // A ViewStub can be inflated only once, which is why this runs only while playerView is
      // null.
      panelView = stubView.inflate();
      playerView = (PlayerView) panelView.findViewById(R.id.collapse_player);
      titleView = panelView.findViewById(R.id.player_title);
      plateView = panelView.findViewById(R.id.player_plate);
      indicatorView = plateView.findViewById(R.id.download_indicator);
      progressView = panelView.findViewById(R.id.bottom_progress);
      playButton = (ImageView) panelView.findViewById(R.id.play_button);

      playButton.setOnClickListener(this);
      plateView.setOnClickListener(this);
      indicatorView.setOnClickListener(this);
    }
    titleView.setText(item.fileName);
    if (!TextUtils.isEmpty(url)) {
      currentUrl = url;
      panelView.setVisibility(View.VISIBLE);
      ProgressiveMediaSource mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(url)));
      // The player already on the view is reused, and one is borrowed from PlayerManager only when
      // the view has none.
      player = (SimpleExoPlayer) playerView.getPlayer();
      if (player == null) {
        player = PlayerManager.INSTANCE.acquirePlayer();
      }
      playButton.setVisibility(View.VISIBLE);
      playerView.setPlayer(player);
      player.addListener(playerListener);
      player.setPlayWhenReady(false);
      // Both flags reset the position and the state, so nothing from the previous source carries
      // over.
      player.prepare(mediaSource, true, true);
    }
  }

  public final void setProgressVisible(boolean visible) {
    progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * The preference is marked as shown even when no guide view is found. The guide is looked up in
   * the panel's parent, shown only while GONE, and hidden on tap or after 5000 ms.
   */
  public final void showBottomGuide() {
    panelView.setTranslationY(0);
    AppPrefs.setOnBottomViewGuideShown();
    View rootView = ((View) panelView.getParent()).findViewById(R.id.bottom_view_guide);
    if (rootView != null && rootView.getVisibility() == View.GONE) {
      ViewPulseAnimator.pulseView(panelView);
      rootView.setVisibility(View.VISIBLE);
      rootView.setOnClickListener(v -> rootView.setVisibility(View.GONE));
      rootView.postDelayed(() -> rootView.setVisibility(View.GONE), 5000);
    }
  }

  public void release() {
    if (player != null && playerView != null) {
      playerView.setPlayer(null);
      // The stop resets the player before it returns to the pool. setPlayWhenReady still has a
      // non-null player here, because player is cleared only after the hand-back.
      player.stop(true);
      player.removeListener(playerListener);
      setPlayWhenReady(false);

      setProgressVisible(false);
      PlayerManager.INSTANCE.releasePlayer(player);
      player = null;
      playButton.setVisibility(View.INVISIBLE);
      titleView.setText("");
    }
    // Emptied so that the next refreshState sees a URL mismatch and prepares the source again.
    currentUrl = "";
    if (panelView != null) {
      panelView.setTranslationY(0);
      panelView.setVisibility(View.GONE);
    }
    // Unregisters before the item is cleared, since observe reads this.item to find the old item.
    observe(null);
    item = null;
  }
}
