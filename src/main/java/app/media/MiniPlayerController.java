package app.media;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;

import d.e.a.a.C;
import d.e.a.a.K;
import d.e.a.a.M;
import d.e.a.a.a.a_2;
import d.e.a.a.a.b_2;
import d.e.a.a.d_2;
import d.e.a.a.h.q;
import d.e.a.a.l.t;
import d.e.a.a.m.E;
import d.e.a.a.m.p;
import d.e.a.a.m_2;
import d.e.a.a.o;
import d.e.b.j.g_2;
import app.download.AppUtils;
import app.download.DialogUtils;
import app.download.DownloadItem;
import app.download.PlayerManager;
import app.download.VideoInfo;

import java.util.List;

/**
 * Drives the collapsible mini player panel inflated from a ViewStub. It holds at most one bound
 * item and one player from PlayerManager, and every player it takes must be handed back with
 * releasePlayer.
 */
public class MiniPlayerController implements View.OnClickListener {
  public VideoInfo item;
  public Activity activity;
  public String pageUrl;
  public String currentUrl;
  public View panelView;
  public View plateView;
  public ImageView playButton;
  public TextView titleView;
  public View progressView;
  public PlayerView playerView;
  public View indicatorView;
  public ViewStub stubView;
  public K player;
  public q.Factory mediaSourceFactory;
  public boolean pendingAutoStart;
  public Runnable onClose;
  public ResultCallback<List<DownloadItem>> resultCallback;

  public C.EventListener playerListener = new PlayerEventListener(this);

  public MiniPlayerController(Activity context, ViewStub stub, Runnable onClose, WebView webView, ResultCallback<List<DownloadItem>> resultCallback) {
    activity = context;
    this.resultCallback = resultCallback;
    stubView = stub;
    this.onClose = onClose;
    // The pref sets whether the bottom guide is still owed. maybeAutoStart clears it after
    // showing, so the guide runs once per controller.
    pendingAutoStart = AppPrefs.shouldShowOnBottomViewGuide();
    mediaSourceFactory = new q.Factory(new t(AppUtils.getUserAgent()));
  }

  /**
   * A null item is ignored. A locked item is taken only when nothing is bound yet. An unlocked
   * item whose non-empty sourceUrl equals the bound one merges its videos into the bound object
   * instead of replacing it.
   */
  public void bindItem(VideoInfo item) {
    if (item == null) {
      return;
    }
    if (item.nameLocked) {
      if (this.item == null) {
        this.item = item;
        refreshState();
        maybeAutoStart();
      }
    } else {
      if (this.item != item) {
        if (this.item != null && !TextUtils.isEmpty(this.item.sourceUrl) && this.item.sourceUrl.equals(item.sourceUrl)) {
          this.item.addVideos(item.videos);
        } else {
          this.item = item;
        }
        // panelView stays null until the first showPlayer call inflates the stub.
        if (panelView != null) {
          panelView.setTranslationY(0);
        }
      }
      refreshState();
      // refreshState may call release, which sets item to null when there are no videos, hence the
      // null check.
      if (this.item != null && this.item.getFirstVideo().id == -1L) {
        setProgressVisible(true);
      }
    }
  }

  public VideoInfo getItem() {
    return item;
  }

  /**
   * Requires item to be non-null. A locked item shows the panel with no media, because
   * showPlayer(null) only inflates and sets the title. An empty video list tears everything down.
   * Otherwise the source is reloaded only when the first URL differs from currentUrl, so binding
   * again does not restart playback.
   */
  public final void refreshState() {
    if (item.nameLocked) {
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
   * Takes a player from the pool again. Unless its state is 1, the listener is reattached and
   * playback paused. In state 1 the player goes back to the pool and the source is reloaded
   * through showPlayer.
   */
  public void attachPlayer() {
    if (playerView != null && item != null && !item.nameLocked) {
      K player = PlayerManager.INSTANCE.acquirePlayer();
      player.w();
      if (player.c.t.g != 1) {
        this.player = player;
        this.player.w();
        this.player.c.h.add(playerListener);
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
      // This is false only for a locked item while the "process_archive" flag is off.
      boolean hasVideo = item.nameLocked && !g_2.a().a("process_archive") ? false : true;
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
        DialogUtils.showRestrictDialog((LinkActivity) activity, item.sourceUrl, pageUrl, resultCallback);
      } else {
        setPlayWhenReady(! AppUtils.applyImageOptions(player));
      }
    } else if (v == plateView || v == indicatorView) {
      if (item.nameLocked) {
        DialogUtils.showRestrictDialog((LinkActivity) activity, item.sourceUrl, pageUrl, resultCallback);
      } else {
        // The listener and view are detached before the player returns to the pool, so the next
        // user of that instance does not fire this controller's listener.
        if (player != null) {
          player.w();
          player.c.h.remove(playerListener);
          playerView.setPlayer(null);
          PlayerManager.INSTANCE.releasePlayer(player);
          player = null;
        }
        setProgressVisible(false);
        onClose.run();
      }
      // This event is tracked for both locked and unlocked items.
      String event = "indicator_view_click";
      if (v == plateView) {
        event = "whole_view_click";
      }
      Analytics.instance.tracker.track(event, null);
    }
  }

  /**
   * Does nothing without a player. When starting from state 4, it also seeks to the current
   * window's default position so playback starts again.
   */
  public final void setPlayWhenReady(boolean playWhenReady) {
    if (player == null) {
      return;
    }
    player.b(playWhenReady);
    if (playWhenReady) {
      player.w();
      if (player.c.t.g == 4) {
        // Playback has ended: seek back to the default position of the current window
        player.w();
        int windowIndex = player.c.i();
        player.w();
        a_2 analytics = player.m;
        // Seek-start is reported to analytics listeners once, until the flag is cleared.
        if (!analytics.d_3.g) {
          b_2.EventTime eventTime = analytics.d();
          analytics.d_3.g = true;
          for (b_2 analyticsListener : analytics.a) {
            analyticsListener.g(eventTime);
          }
        }
        m_2 impl = player.c;
        M timeline = impl.t.b;
        // A bad window index throws before any player state changes. An empty timeline accepts any
        // non-negative index.
        if (windowIndex < 0 || !timeline.c() && windowIndex >= timeline.b()) {
          throw new d.e.a.a.t(timeline, windowIndex, -9223372036854775807L);
        }
        impl.q = true;
        impl.o++;
        if (impl.d()) {
          if (p.a <= 2) {
            Log.w("ExoPlayerImpl", "seekTo ignored because an ad is playing");
          }
          impl.e.obtainMessage(0, 1, -1, impl.t).sendToTarget();
        } else {
          impl.u = windowIndex;
          // With an empty timeline, both the masked position and the period index fall back to 0.
          if (timeline.c()) {
            impl.w = 0L;
            impl.v = 0;
          } else {
            long positionUs = timeline.a(windowIndex, impl.a).e;
            Pair periodPosition = timeline.a(impl.a, impl.i, windowIndex, positionUs);
            impl.w = d_2.b(positionUs);
            impl.v = timeline.a(periodPosition.first);
          }
          o internal = impl.f;
          long seekPositionUs = d_2.a(-9223372036854775807L);
          E handler = internal.g;
          o.SeekPosition seekPosition = new o.SeekPosition(timeline, windowIndex, seekPositionUs);
          handler.a.obtainMessage(3, seekPosition).sendToTarget();
          for (C.EventListener listener : impl.h) {
            listener.a(1);
          }
        }
      }
    }
  }

  public static ImageView getPlayButton(MiniPlayerController controller) {
    return controller.playButton;
  }

  public static boolean canPlay(MiniPlayerController controller) {
    return AppUtils.applyImageOptions(controller.player);
  }

  /**
   * Requires item to be non-null. The stub can inflate only once, so views are found on the first
   * call and reused afterwards. A null or empty url only updates the title.
   */
  public void showPlayer(String url) {
    if (playerView == null) {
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
      q mediaSource = mediaSourceFactory.a(Uri.parse(url));
      // Reuses the player already attached to the view before taking a new one from the pool.
      player = (K) playerView.getPlayer();
      if (player == null) {
        player = PlayerManager.INSTANCE.acquirePlayer();
      }
      playButton.setVisibility(View.VISIBLE);
      playerView.setPlayer(player);
      player.w();
      player.c.h.add(playerListener);
      // Paused before preparing, so a new source never starts by itself.
      player.b(false);
      player.a(mediaSource, true, true);
    }
  }

  public final void setProgressVisible(boolean visible) {
    progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Requires the panel to be inflated. The guide is marked shown in prefs even when its view is
   * missing or already visible. The guide hides on tap or after 5000 ms.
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

  /**
   * Sets currentUrl to "" so the next refreshState reloads the source. item is always cleared,
   * even when no player was held.
   */
  public void release() {
    if (player != null && playerView != null) {
      playerView.setPlayer(null);
      player.c(true);
      player.w();
      player.c.h.remove(playerListener);
      // player is still set here, so this pauses it before it returns to the pool.
      setPlayWhenReady(false);

      setProgressVisible(false);
      PlayerManager.INSTANCE.releasePlayer(player);
      player = null;
      playButton.setVisibility(View.INVISIBLE);
      titleView.setText("");
      currentUrl = "";
    }
    if (panelView != null) {
      panelView.setTranslationY(0);
      panelView.setVisibility(View.GONE);
    }
    item = null;
  }
}
