/*
 * One shared ease curve, the cubic Bezier with control points (0.25, 0.1) and (0.25, 1), built
 * with PathInterpolator from API 21 or its compat version before; every instance delegates to it.
 */
package app.download;

import android.os.Build;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public final class SharedInterpolator implements Interpolator {
    public static final Interpolator standardInterpolator =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PathInterpolator(
                    0.25f, 0.1f, 0.25f, 1f) : PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1f);

    @Override
    public float getInterpolation(float input) {
        return standardInterpolator.getInterpolation(input);
    }
}
