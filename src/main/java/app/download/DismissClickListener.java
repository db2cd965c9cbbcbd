/*
 * Click listener that dismisses the dialog given at construction; SaveFolderDialog puts one on its
 * cancel button.
 */
package app.download;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    private final Dialog dialog;

    public DismissClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
