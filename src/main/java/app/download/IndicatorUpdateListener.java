/*
 * Copies each animated float from a ValueAnimator into the indicator's right bound and redraws it,
 * while AnimationEndListener pins the final value.
 */
package app.download;

import android.animation.ValueAnimator;

import com.video.common.IndicatorView;

public class IndicatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final IndicatorView indicator;

    public IndicatorUpdateListener(IndicatorView indicatorView) {
        indicator = indicatorView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        indicator.rightBound = (float) animation.getAnimatedValue();
        indicator.invalidate();
    }
}
