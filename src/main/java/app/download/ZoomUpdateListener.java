/*
 * Drives a zoom animation frame by frame. Each update rebuilds a working matrix from baseMatrix,
 * adds the animated fraction times the stored translation and scale deltas, then sets it on the
 * container and redraws. Starting again from baseMatrix on every frame keeps the offsets from
 * piling up, and the same working matrix object is handed over each time.
 */
package app.download;

import android.animation.ValueAnimator;
import android.graphics.Matrix;

import com.video.common.ZoomContainer;

/**
 * 缩放更新监听器
 */
public class ZoomUpdateListener implements ValueAnimator.AnimatorUpdateListener {


    private final ZoomContainer zoomContainer;
    private final Matrix animMatrix;
    private final float[] matrixValues;
    private final Matrix baseMatrix;
    private final float deltaX;
    private final float deltaY;
    private final float scaleDeltaX;
    private final float scaleDeltaY;



    public ZoomUpdateListener(ZoomContainer zoomContainer, Matrix baseMatrix,
                              float deltaX, float deltaY, float scaleDeltaX, float scaleDeltaY) {

        this.zoomContainer = zoomContainer;
        this.baseMatrix = baseMatrix;

        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.scaleDeltaX = scaleDeltaX;
        this.scaleDeltaY = scaleDeltaY;

        animMatrix = new Matrix(ZoomContainer.getMatrix(zoomContainer));
        matrixValues = new float[9];
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        // The animator must produce Float values, as ValueAnimator.ofFloat does, or this cast
        // fails. For example, a base scale of 1.0 with scaleDeltaX 1.0 at fraction 0.5 gives a
        // scale of 1.5.
        float fraction = ((Float) animation.getAnimatedValue()).floatValue();
        animMatrix.set(baseMatrix);
        animMatrix.getValues(matrixValues);

        matrixValues[Matrix.MTRANS_X] += fraction * deltaX;
        matrixValues[Matrix.MTRANS_Y] += fraction * deltaY;

        // The scale grows additively, not multiplicatively.
        matrixValues[Matrix.MSCALE_X] += fraction * scaleDeltaX;
        matrixValues[Matrix.MSCALE_Y] += fraction * scaleDeltaY;

        animMatrix.setValues(matrixValues);
        ZoomContainer.setMatrix(zoomContainer, animMatrix);
        zoomContainer.invalidate();
    }
}
