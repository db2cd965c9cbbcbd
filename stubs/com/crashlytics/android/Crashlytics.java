// Stand-in for Crashlytics (not served): a Fabric kit built from its sub-kits, which it ignores;
// logException(Throwable) writes the throwable, with its stack trace, to the Android log (tag
// "Crashlytics") instead of reporting it.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public Crashlytics(Answers answers, Beta beta, CrashlyticsCore core) {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
