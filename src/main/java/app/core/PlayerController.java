package app.core;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Plays a clip (a start..end range of the media) on a player. Positions are in the unit of the
 * editor's IndicatorView, microseconds; seeks land inside the media, counted from its start.
 */
public class PlayerController {

    /**
     * The selected part of the media.
     */
    public static class Clip {
        public long startMs;
        public long endMs;
    }

    public final SimpleExoPlayer player;
    public final Clip clip = new Clip();

    public PlayerController(SimpleExoPlayer player) {
        this.player = player;
    }

    public static void seekTo(PlayerController controller, long positionUs) {
        controller.player.seekTo(positionUs / 1000L);
    }

    public static Clip getClip(PlayerController controller) {
        return controller.clip;
    }
}
