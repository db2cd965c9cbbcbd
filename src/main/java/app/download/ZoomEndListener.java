/*
 * When a zoom animation ends, installs a copy of the target matrix on the container, removes
 * itself from the animator so that it runs once, and redraws. Because a copy is installed, later
 * changes to the matrix passed in do not reach the container.
 */
package app.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;

import com.video.common.ZoomContainer;

/**
 * 缩放动画结束
 */
public class ZoomEndListener extends AnimatorListenerAdapter {

    private final Matrix matrix;
    private final ZoomContainer container;
    private final ValueAnimator animator;

    public ZoomEndListener(ZoomContainer container, Matrix matrix2, ValueAnimator animator) {

        this.container = container;
        this.matrix = matrix2;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ZoomContainer.setMatrix(container, new Matrix(matrix));
        animator.removeListener(this);
        container.invalidate();
    }
}
