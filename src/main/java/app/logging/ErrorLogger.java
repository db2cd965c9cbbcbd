package app.logging;

import com.crashlytics.android.Crashlytics;

/**
 * Reports caught errors to Crashlytics.
 */
public final class ErrorLogger {

    public static void log(Throwable error) {
        Crashlytics.logException(error);
    }
}
