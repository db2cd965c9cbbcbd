/*
 * When a dialog is cancelled, tells the registered rating callback, if any, that the user chose to
 * rate later, then records the dismissal and the end of the rating flow for the activity.
 */
package app.download;

import android.app.Activity;
import android.content.DialogInterface;


public final class CancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;

    public CancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        AppRatingState.Callback callback = AppRatingState.callback;
        if (callback != null) callback.onRateLater();
        AppRatingState.onRatingDismissed(activity);
        AppRatingState.onRatingFinished(activity);
    }
}
