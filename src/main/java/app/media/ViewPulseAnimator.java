/*
 * After a 400 ms delay, briefly enlarges a view to 120% and back over 800 ms, scaling both axes
 * together as a single pulse.
 */
package app.media;

import android.animation.ValueAnimator;
import android.view.View;

public class ViewPulseAnimator {


	public static void pulseView(View view) {
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 1.2f, 1).setDuration(800);
		valueAnimator.addUpdateListener((animation -> {
			float value = (float) animation.getAnimatedValue();
			view.setScaleX(value);
			view.setScaleY(value);
		}));
		valueAnimator.setStartDelay(400);
		valueAnimator.start();
	}
}
