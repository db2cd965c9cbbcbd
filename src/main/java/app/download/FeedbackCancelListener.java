package app.download;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel button of the rating feedback dialog: dismisses it, then runs onCancel when there is one.
 */
public final class FeedbackCancelListener implements View.OnClickListener {
    public final Dialog dialog;
    public final Runnable onCancel;

    public FeedbackCancelListener(Dialog dialog, Runnable onCancel) {
        this.dialog = dialog;
        this.onCancel = onCancel;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (onCancel != null) {
            onCancel.run();
        }
    }
}
