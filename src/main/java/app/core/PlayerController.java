package app.core;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Seeks a player for the trim indicator. Positions are in the unit of the editor's IndicatorView,
 * microseconds, counted from the media's start.
 */
public class PlayerController {

    /**
     * The selected part of the media: where seeks are counted from.
     */
    public static class Clip {
        public long startUs;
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
