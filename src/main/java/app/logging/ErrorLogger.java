package app.logging;

import com.crashlytics.android.Crashlytics;

/**
 * Reports caught errors to Crashlytics (its stand-in logs them).
 */
public final class ErrorLogger {

    public static void log(Throwable error) {
        Crashlytics.logException(error);
    }
}
