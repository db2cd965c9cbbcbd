package app.download;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.video.common.IndicatorView;

import app.core.PlayerController;
import app.core.PlayerIndicatorListener;

public class SeekGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final IndicatorView indicator;

    public SeekGestureListener(IndicatorView indicatorView) {
        this.indicator = indicatorView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        float x = e.getX();
        // Bounds are exclusive. Returning false reports the tap as not handled.
        if (x > indicator.leftBound && x < indicator.rightBound) {
            indicator.handleDoubleTap();
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        float x = e.getX();
        if (x > indicator.leftBound && x < indicator.rightBound) {
            if (IndicatorView.getListener(indicator) != null) {
                float duration = IndicatorView.getDuration(indicator);
                float curPosPx = e.getX() - indicator.trackStart;
                // Time scales linearly along the track. With duration 60, trackWidth 600 and a tap
                // 150 px past trackStart, position is 15 and progress is 15000. Truncation happens before
                // the ×1000, so seeks land on whole steps of 1000.
                long position = (long) (duration * curPosPx / IndicatorView.getTrackWidth(indicator));
                long progress = position * 1000L;
                indicator.setProgress(progress);
                PlayerIndicatorListener listener = IndicatorView.getListener(indicator);
                PlayerController controller = listener.player;
                // progress is added to the clip's startUs, so the seek is relative to the clip start.
                PlayerController.seekTo(controller, PlayerController.getClip(controller).startUs + progress);
            }
        }
        return super.onSingleTapConfirmed(e);
    }
}
