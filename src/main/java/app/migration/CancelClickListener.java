/*
 * Dialog click handler that logs a cancel event tagged with the finish flag and, when that flag is
 * set, closes the host activity.
 */
package app.migration;

import android.app.Activity;
import android.content.DialogInterface;

import app.media.Analytics;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final boolean finishOnCancel;
    public final Activity activity;

    public CancelClickListener(boolean finishOnCancel, Activity activity) {
        this.finishOnCancel = finishOnCancel;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The boolean flag is logged as the string "true" or "false".
        Analytics.logEvent("migrate_cancel", String.valueOf(finishOnCancel));

        if (finishOnCancel) {
            activity.finish();
        }
    }
}
