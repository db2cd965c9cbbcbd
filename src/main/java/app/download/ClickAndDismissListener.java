/*
 * Adapts a view click listener to a dialog button: any button press calls the wrapped listener
 * with a null view and then dismisses the dialog, so the wrapped listener must accept null.
 */
package app.download;

import android.content.DialogInterface;
import android.view.View;

public final class ClickAndDismissListener
        implements DialogInterface.OnClickListener {

    public final View.OnClickListener listener;

    public ClickAndDismissListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.onClick(null);
        dialog.dismiss();
    }

}
