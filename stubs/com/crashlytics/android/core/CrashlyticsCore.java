// Stand-in for CrashlyticsCore (not served): an empty kit, only constructed and handed on; it
// ignores the values it is built with.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    public CrashlyticsCore(float delay, Object listener, Object pinningInfo, boolean disabled) {
    }
}
