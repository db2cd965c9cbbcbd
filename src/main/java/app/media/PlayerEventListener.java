package app.media;

import b.e.b.a_2;

import com.drasavik.videocutter.R;

import d.e.a.a.A;
import d.e.a.a.C;
import d.e.a.a.D;
import d.e.a.a.M;
import d.e.a.a.j.j_2;

/**
 * Switches the mini player's button between pause and play icons. Every other callback is passed
 * unchanged to the matching static D.a or D.b, except a(j_2), which does nothing.
 */
public class PlayerEventListener implements C.EventListener {
    public final MiniPlayerController controller;

    public PlayerEventListener(MiniPlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The icon follows controller.isPlaying(), not the playWhenReady or playbackState
        // arguments.
        controller.playButton.setImageDrawable(controller.isPlaying()
                ? a_2.c(controller.playButton.getContext(), R.drawable.exo_icon_pause)
                : a_2.c(controller.playButton.getContext(), R.drawable.exo_icon_play));
    }

    @Override
    public void onSeekProcessed() {
        D.a(this);
    }

    @Override
    public void a(int value) {
        D.a(this, value);
    }

    @Override
    public void a(A value) {
        D.a(this, value);
    }

    @Override
    public void onTimelineChanged(M timeline, Object manifest, int reason) {
        D.a(this, timeline, manifest, reason);
    }

    @Override
    public void onTracksChanged(d.e.a.a.h.C trackGroups, j_2 trackSelections) {
        D.a(this, trackGroups, trackSelections);
    }

    @Override
    public void a(d.e.a.a.j_2 value) {
    }

    @Override
    public void a(boolean value) {
        D.a(this, value);
    }

    @Override
    public void b(int value) {
        D.b(this, value);
    }

    @Override
    public void b(boolean value) {
        D.b(this, value);
    }
}
