package com.video.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.download.ZoomEndListener;
import app.download.ZoomUpdateListener;

/**
 * A FrameLayout that draws its children through a matrix: a double tap zooms in 2x around the
 * tapped point, a second double tap zooms back out; both animate.
 */
public class ZoomContainer extends FrameLayout {

    public Matrix matrix = new Matrix();
    public ValueAnimator animator;
    public final GestureDetector gestureDetector;

    public ZoomContainer(Context context) {
        this(context, null);
    }

    public ZoomContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float[] values = new float[9];
                matrix.getValues(values);
                Matrix target = new Matrix();
                if (values[Matrix.MSCALE_X] <= 1f) {
                    target.setScale(2f, 2f, e.getX(), e.getY());
                }
                animateTo(target);
                return true;
            }
        });
    }

    public static void setMatrix(ZoomContainer container, Matrix matrix) {
        container.matrix = matrix;
    }

    public static Matrix getMatrix(ZoomContainer container) {
        return container.matrix;
    }

    /**
     * Animates from the current matrix to target (translation and scale).
     */
    public void animateTo(Matrix target) {
        if (animator != null) {
            animator.cancel();
        }
        float[] from = new float[9];
        float[] to = new float[9];
        matrix.getValues(from);
        target.getValues(to);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200);
        animator.addUpdateListener(new ZoomUpdateListener(this, new Matrix(matrix),
                to[Matrix.MTRANS_X] - from[Matrix.MTRANS_X], to[Matrix.MTRANS_Y] - from[Matrix.MTRANS_Y],
                to[Matrix.MSCALE_X] - from[Matrix.MSCALE_X], to[Matrix.MSCALE_Y] - from[Matrix.MSCALE_Y]));
        animator.addListener(new ZoomEndListener(this, target, animator));
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
