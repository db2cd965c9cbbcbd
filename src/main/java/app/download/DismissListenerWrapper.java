package app.download;

import android.content.DialogInterface;

public final class DismissListenerWrapper implements DialogInterface.OnDismissListener {
    public final DialogInterface.OnDismissListener listener;

    public DismissListenerWrapper(DialogInterface.OnDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared before delegating, so the wrapped listener sees no active dialog. A null
        // listener is allowed.
        AppRatingState.activeDialog.clear();
        if (listener != null) listener.onDismiss(dialog);
    }
}
