package app.download;

import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * Standard easing curve with control points (0.25, 0.1) and (0.25, 1).
 */
public final class SharedInterpolator implements Interpolator {
    public static final Interpolator standardInterpolator =
            PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1f);

    @Override
    public float getInterpolation(float input) {
        return standardInterpolator.getInterpolation(input);
    }
}
