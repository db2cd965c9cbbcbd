package com.video.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws its children through a matrix, which the zoom animation listeners
 * (ZoomUpdateListener, ZoomEndListener) set. No layout or code of the app creates one.
 */
public class ZoomContainer extends FrameLayout {

    public Matrix matrix = new Matrix();

    public ZoomContainer(Context context) {
        super(context);
    }

    public ZoomContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setMatrix(ZoomContainer container, Matrix matrix) {
        container.matrix = matrix;
    }

    public static Matrix getMatrix(ZoomContainer container) {
        return container.matrix;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
