package app.download;

import android.app.Activity;
import android.content.DialogInterface;

import app.media.RateCallback;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;

    public CancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The callback is told first; then dismissed and finished states are recorded, in that
        // order.
        AppRatingState.Callback callback = AppRatingState.callback;
        if (callback != null) ((RateCallback) callback).onRateLater();
        Activity activity = this.activity;
        AppRatingState.onRatingDismissed(activity);
        Activity activity2 = this.activity;
        AppRatingState.onRatingFinished(activity2);
    }
}
