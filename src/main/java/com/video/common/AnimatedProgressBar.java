package com.video.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import androidx.core.content.ContextCompat;
import android.view.View;

import com.drasavik.videocutter.R;

import app.download.ProgressUpdater;

/**
 * Page-load bar in the themes' accent colour: setProgress(0..100) grows the bar smoothly; at 100 it fades out and then resets
 * itself to 0 (a ProgressUpdater run at the end of the fade). A lower value than the current one
 * starts a new load from the left.
 */
public class AnimatedProgressBar extends View {

    public int progress;
    public float drawnProgress;
    public ValueAnimator animator;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnimatedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The themes' accent colour.
        paint.setColor(ContextCompat.getColor(context, R.color.secondary_color));
    }

    public void setProgress(int progress) {
        progress = Math.max(0, Math.min(100, progress));
        if (animator != null) {
            animator.cancel();
        }
        animate().cancel();
        if (progress == 0) {
            this.progress = 0;
            drawnProgress = 0;
            invalidate();
            return;
        }
        if (progress < this.progress) {
            drawnProgress = 0;
        }
        this.progress = progress;
        setAlpha(1f);
        animator = ValueAnimator.ofFloat(drawnProgress, progress);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            drawnProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        if (progress >= 100) {
            animator.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    animate().alpha(0f).setDuration(300)
                            .withEndAction(new ProgressUpdater(AnimatedProgressBar.this, 0));
                }
            });
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawnProgress > 0) {
            canvas.drawRect(0, 0, getWidth() * drawnProgress / 100f, getHeight(), paint);
        }
    }
}
