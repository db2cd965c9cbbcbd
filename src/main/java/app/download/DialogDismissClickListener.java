/*
 * Click handler that dismisses its dialog, records that the trim-limit dialog was shown, and then
 * reports the dismissal to the given listener.
 */
package app.download;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import app.media.AppPrefs;

public final class DialogDismissClickListener implements View.OnClickListener {
    private final Dialog dialog;
    private final DialogInterface.OnDismissListener listener;

    public DialogDismissClickListener(Dialog dialog, DialogInterface.OnDismissListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        AppPrefs.setTrimLimitDialogShown();
        // The listener is called without a null check, so it must be non-null; it runs only after
        // the preference is saved.
        listener.onDismiss(dialog);
    }
}
