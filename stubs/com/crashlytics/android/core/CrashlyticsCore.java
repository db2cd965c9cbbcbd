// Stand-in for CrashlyticsCore (not served): a kit that keeps the values it is built with so they
// can be logged; it acts on none of them.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private final float delay;
    private final Object listener;
    private final Object pinningInfo;
    private final boolean disabled;

    public CrashlyticsCore(float delay, Object listener, Object pinningInfo, boolean disabled) {
        this.delay = delay;
        this.listener = listener;
        this.pinningInfo = pinningInfo;
        this.disabled = disabled;
    }

    @Override
    public String toString() {
        return "CrashlyticsCore[delay=" + delay + ", listener=" + listener + ", pinningInfo=" + pinningInfo
                + ", disabled=" + disabled + "]";
    }
}
