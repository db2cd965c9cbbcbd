package com.video.common;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import app.download.PlayerManager;

/**
 * Plays one URL in a list row: a PlayerView (a FrameLayout whose content frame holds the video
 * surface, a TextureView with app:surface_type="texture_view", and the error text) driven by a
 * SimpleExoPlayer taken from PlayerManager's pool and given back on release.
 */
public class VideoView extends PlayerView {

    /**
     * Player events passed on to the row.
     */
    public interface BaseVideoListener {
        void onPlayerError(ExoPlaybackException e);

        void onPlayerStateChanged(boolean playWhenReady, int state);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public SimpleExoPlayer player;
    public BaseVideoListener playerListener;
    public String currentUrl;
    /**
     * Kept by release(false) so that the same URL resumes where it stopped.
     */
    public String resumeUrl;
    public long resumePosition;
    public final Player.Listener componentListener = new Player.Listener() {
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (playerListener != null) {
                playerListener.onPlayerError(error);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playerListener != null) {
                playerListener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                       float pixelWidthHeightRatio) {
            if (playerListener != null) {
                playerListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }
        }
    };

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayerListener(BaseVideoListener listener) {
        playerListener = listener;
    }

    /**
     * Loads url (again only when it differs from the one loaded) and starts it when playWhenReady.
     */
    public void play(String url, boolean playWhenReady) {
        if (player == null) {
            player = PlayerManager.INSTANCE.acquirePlayer();
            player.addListener(componentListener);
            setPlayer(player);
        }
        if (!url.equals(currentUrl)) {
            currentUrl = url;
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            if (url.equals(resumeUrl) && resumePosition > 0) {
                player.seekTo(resumePosition);
            }
            resumeUrl = null;
            resumePosition = 0;
        }
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Stops playback and gives the player back to the pool; with reset false the position is
     * kept for the next play() of the same URL.
     */
    public void release(boolean reset) {
        if (player == null) {
            return;
        }
        if (reset) {
            resumeUrl = null;
            resumePosition = 0;
        } else {
            resumeUrl = currentUrl;
            resumePosition = player.getCurrentPosition();
        }
        player.setPlayWhenReady(false);
        player.removeListener(componentListener);
        player.stop(true);
        setPlayer(null);
        PlayerManager.INSTANCE.releasePlayer(player);
        player = null;
        currentUrl = null;
    }
}
