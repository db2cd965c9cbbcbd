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

        // Works on a copy of the container's current matrix, so only setMatrix changes what the
        // container holds.
        animMatrix = new Matrix(ZoomContainer.getMatrix(zoomContainer));
        matrixValues = new float[9];
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        // Animated fraction scales every delta, e.g. 0.5 applies half of deltaX/deltaY and half of
        // the scale change.
        float f = (float)((Float)animation.getAnimatedValue()).floatValue();
        // Each frame starts again from baseMatrix, so the offsets are absolute rather than
        // accumulated.
        animMatrix.set(baseMatrix);
        animMatrix.getValues(matrixValues);

        // Entries 2 and 5 of the 3x3 matrix are translate X and translate Y.
        matrixValues[2] += f * deltaX;
        matrixValues[5] += f * deltaY;

        // Entries 0 and 4 are scale X and scale Y; the scale grows additively, not
        // multiplicatively.
        matrixValues[0] += f * scaleDeltaX;
        matrixValues[4] += f * scaleDeltaY;

        animMatrix.setValues(matrixValues);
        ZoomContainer.setMatrix(zoomContainer, animMatrix);
        zoomContainer.invalidate();
    }
}
