package app.media;

import com.drasavik.videocutter.R;

/** Styleable arrays read by index (order = R.styleable.*_pi_* index constants). */
public final class Styleables {
    public static final int[] PageIndicator = R.styleable.PageIndicator;
}
