/*
 * Pins an indicator's right bound to a fixed target when an animation ends and redraws it, then
 * detaches itself from the animator.
 */
package app.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.video.common.IndicatorView;

public class AnimationEndListener extends AnimatorListenerAdapter {
    public final ValueAnimator animator;
    public final IndicatorView indicator;
    public final float targetPosition;

    public AnimationEndListener(IndicatorView indicatorView,
                                float targetPosition, ValueAnimator animator) {
        indicator = indicatorView;
        this.targetPosition = targetPosition;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        indicator.rightBound = targetPosition;
        indicator.invalidate();
        // Detaching here means a restarted animator will not rerun this end handler unless the
        // listener is added again.
        animator.removeListener(this);
    }
}
