package app.core;

import com.video.common.IndicatorView;

/**
 * Joins an IndicatorView to a player: the selected range becomes the controller's clip, and
 * single taps inside the range (SeekGestureListener) seek the controller's player.
 */
public class PlayerIndicatorListener implements IndicatorView.OnRangeChangeListener {

    public final PlayerController player;

    public PlayerIndicatorListener(PlayerController player) {
        this.player = player;
    }

    @Override
    public void onRangeChanged(long start, long end) {
        PlayerController.Clip clip = PlayerController.getClip(player);
        clip.startMs = start;
        clip.endMs = end;
        PlayerController.seekTo(player, start);
    }
}
