package com.drasavik.videocutter;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The hidden entry to the developer settings (R.id.egg on the home screen). It draws nothing; the
 * developer listener fires after TAPS_NEEDED taps in a row, each within TAP_WINDOW_MS of the one
 * before. A slower tap starts the count again.
 */
public class EggView extends View {
    public static final int TAPS_NEEDED = 7;
    public static final long TAP_WINDOW_MS = 600;

    public DeveloperListener developerListener;
    public int tapCount;
    public long lastTapTime;

    public interface DeveloperListener {
        void onDeveloperMode();
    }

    public EggView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setDeveloperListener(DeveloperListener listener) {
        developerListener = listener;
    }

    /**
     * A clickable view gets performClick for each completed tap, so touches and accessibility
     * clicks are both counted.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        onTap();
        return true;
    }

    /**
     * Counts one tap and fires the listener when the count reaches TAPS_NEEDED.
     */
    public void onTap() {
        long now = SystemClock.uptimeMillis();
        if (now - lastTapTime > TAP_WINDOW_MS) {
            tapCount = 0;
        }
        lastTapTime = now;
        tapCount++;
        if (tapCount >= TAPS_NEEDED) {
            tapCount = 0;
            if (developerListener != null) {
                developerListener.onDeveloperMode();
            }
        }
    }
}
