package com.video.common;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.FrameLayout;

/**
 * A FrameLayout holding the matrix that the zoom animation listeners (ZoomUpdateListener,
 * ZoomEndListener) set. No layout or code of the app creates one.
 */
public class ZoomContainer extends FrameLayout {

    public Matrix matrix = new Matrix();

    public ZoomContainer(Context context) {
        super(context);
    }

    public static void setMatrix(ZoomContainer container, Matrix matrix) {
        container.matrix = matrix;
    }

    public static Matrix getMatrix(ZoomContainer container) {
        return container.matrix;
    }
}
