/*
 * Lifts the fragment's view above its siblings while an animation plays: translationZ goes to 1 at
 * the start and back to 0 half a second after the end.
 */
package app.download;

import android.view.View;
import android.view.animation.Animation;

/**
 * Raises the fragment's view while its animation runs.
 */
public class ElevationAnimListener implements Animation.AnimationListener {
    public final AppDialogFragment fragment;

    public ElevationAnimListener(AppDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        View view = fragment.getView();
        if(null != view){
            view.postDelayed(() -> {
                // The view is fetched again because the fragment may have lost it during the 500
                // ms delay.
                View current = fragment.getView();
                if(null != current){
                    current.setTranslationZ(0F);
                }
            }, 500L);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        View view = fragment.getView();
        if(null != view){
            view.setTranslationZ(1F);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
