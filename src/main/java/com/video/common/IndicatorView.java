package com.video.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.core.PlayerIndicatorListener;
import app.download.AnimationEndListener;
import app.download.IndicatorUpdateListener;
import app.download.SeekGestureListener;

/**
 * Trim-range / seek bar: a track with two round handles (leftBound, rightBound, in pixels) that
 * select a range of the media, and a progress mark. Times (range, progress, duration) are in the
 * unit given to setDuration. Dragging a handle reports the new range to the range listener when
 * the finger lifts; a double tap inside the range selects the whole track again.
 */
public class IndicatorView extends View {

    /**
     * Receives the selected range, in the unit of setDuration, after the user changes it.
     */
    public interface OnRangeChangeListener {
        void onRangeChanged(long start, long end);
    }

    public float leftBound;
    public float rightBound;
    public float trackStart;
    public float trackWidth;

    public long duration;
    public long progress;
    public long rangeStart;
    /**
     * -1 selects up to the end.
     */
    public long rangeEnd = -1L;

    public float circleRadius;
    public OnRangeChangeListener rangeListener;
    /**
     * Seek target for single taps inside the range (SeekGestureListener); the editor sets it to the
     * selected item's player.
     */
    public PlayerIndicatorListener seekListener;

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final GestureDetector gestureDetector;
    public ValueAnimator animator;
    /**
     * 0 none, 1 left handle, 2 right handle.
     */
    public int dragging;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        rangePaint.setColor(0xFFFF4081);
        handlePaint.setColor(Color.WHITE);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStrokeWidth(dp(2));
        setCircleSizeDp(10);
        gestureDetector = new GestureDetector(context, new SeekGestureListener(this));
    }

    public static PlayerIndicatorListener getListener(IndicatorView view) {
        return view.seekListener;
    }

    /**
     * The duration in milliseconds, for a view whose unit is microseconds (the editor's):
     * SeekGestureListener scales its result by 1000 back to the view's unit.
     */
    public static float getDuration(IndicatorView view) {
        return view.duration / 1000f;
    }

    public static float getTrackWidth(IndicatorView view) {
        return view.trackWidth;
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        rangeListener = listener;
    }

    public void setCircleSizeDp(int sizeDp) {
        circleRadius = dp(sizeDp);
        refreshIndicator();
    }

    public void setDuration(long duration) {
        this.duration = duration;
        refreshIndicator();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Selects start..end; an end below 0 selects up to the end of the track.
     */
    public void setRange(long start, long end) {
        rangeStart = start;
        rangeEnd = end;
        refreshIndicator();
    }

    public void reset() {
        if (animator != null) {
            animator.cancel();
        }
        progress = 0;
        rangeStart = 0;
        rangeEnd = -1L;
        refreshIndicator();
    }

    /**
     * Lays the track out for the current size and places the handles at the selected range.
     */
    public void refreshIndicator() {
        trackStart = getPaddingLeft() + circleRadius;
        trackWidth = Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * circleRadius);
        leftBound = timeToX(rangeStart);
        rightBound = rangeEnd < 0 ? trackStart + trackWidth : timeToX(rangeEnd);
        invalidate();
    }

    /**
     * Double tap inside the range: the whole track is selected again, the right handle sliding
     * out to the end.
     */
    public void handleDoubleTap() {
        rangeStart = 0;
        rangeEnd = -1L;
        leftBound = trackStart;
        animateRightBound(rightBound, trackStart + trackWidth, 200);
        if (rangeListener != null) {
            rangeListener.onRangeChanged(0, duration);
        }
    }

    /**
     * Demonstration used by the trim help: the right handle slides in to 60% of the track.
     */
    public void startAnimation() {
        refreshIndicator();
        animateRightBound(trackStart + trackWidth, trackStart + trackWidth * 0.6f, 1000);
    }

    public void animateRightBound(float from, float to, long durationMs) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new IndicatorUpdateListener(this));
        animator.addListener(new AnimationEndListener(this, to, animator));
        animator.start();
    }

    public float timeToX(long time) {
        if (duration <= 0) {
            return trackStart;
        }
        float fraction = Math.max(0f, Math.min(1f, (float) time / duration));
        return trackStart + fraction * trackWidth;
    }

    public long xToTime(float x) {
        if (trackWidth <= 0) {
            return 0;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - trackStart) / trackWidth));
        return (long) (fraction * duration);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshIndicator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float half = circleRadius / 3f;
        canvas.drawRect(trackStart, cy - half, trackStart + trackWidth, cy + half, trackPaint);
        canvas.drawRect(leftBound, cy - half, rightBound, cy + half, rangePaint);
        if (duration > 0 && progress > 0) {
            float px = timeToX(progress);
            canvas.drawLine(px, cy - circleRadius, px, cy + circleRadius, progressPaint);
        }
        canvas.drawCircle(leftBound, cy, circleRadius, handlePaint);
        canvas.drawCircle(rightBound, cy, circleRadius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float touch = circleRadius * 2;
                if (Math.abs(x - rightBound) <= touch) {
                    dragging = 2;
                } else if (Math.abs(x - leftBound) <= touch) {
                    dragging = 1;
                } else {
                    dragging = 0;
                }
                if (dragging != 0 && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float clamped = Math.max(trackStart, Math.min(trackStart + trackWidth, x));
                if (dragging == 1) {
                    leftBound = Math.min(clamped, rightBound);
                    invalidate();
                } else if (dragging == 2) {
                    rightBound = Math.max(clamped, leftBound);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0) {
                    dragging = 0;
                    rangeStart = xToTime(leftBound);
                    rangeEnd = xToTime(rightBound);
                    if (rangeListener != null) {
                        rangeListener.onRangeChanged(rangeStart, rangeEnd);
                    }
                }
                return true;
        }
        return true;
    }

    public float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
