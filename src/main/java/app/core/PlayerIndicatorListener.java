package app.core;

/**
 * Joins an IndicatorView to a player: single taps inside the range (SeekGestureListener) seek the
 * controller's player.
 */
public class PlayerIndicatorListener {

    public final PlayerController player;

    public PlayerIndicatorListener(PlayerController player) {
        this.player = player;
    }
}
