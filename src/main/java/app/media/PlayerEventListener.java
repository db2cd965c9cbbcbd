/*
 * Drives the play button of a MiniPlayerController from ExoPlayer state callbacks, asking the
 * controller whether playback is running rather than keeping any state of its own.
 */
package app.media;

import androidx.core.content.ContextCompat;

import com.drasavik.videocutter.R;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Switches the mini player's button between pause and play icons. Every other callback does
 * nothing, as the listener's defaults do.
 */
public class PlayerEventListener implements Player.EventListener {
    /**
     * Supplies both the button to redraw and the isPlaying() answer that picks its icon.
     */
    public final MiniPlayerController controller;

    public PlayerEventListener(MiniPlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The playWhenReady and playbackState arguments are ignored; the icon follows
        // controller.isPlaying(), and each drawable is loaded from the button's own context.
        controller.playButton.setImageDrawable(controller.isPlaying()
                ? ContextCompat.getDrawable(controller.playButton.getContext(), R.drawable.exo_icon_pause)
                : ContextCompat.getDrawable(controller.playButton.getContext(), R.drawable.exo_icon_play));
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onPositionDiscontinuity(int value) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters value) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException value) {
    }

    @Override
    public void onLoadingChanged(boolean value) {
    }

    @Override
    public void onRepeatModeChanged(int value) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean value) {
    }
}
