/*
 * Click handler that cancels its dialog; Dialog.cancel also runs any cancel listener set on that
 * dialog.
 */
package app.download;

import android.app.Dialog;
import android.view.View;

public final class CancelClickListener implements View.OnClickListener {
    public final Dialog dialog;

    public CancelClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
