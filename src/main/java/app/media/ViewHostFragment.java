/*
 * Dialog fragment that carries a view reference in hostView for whoever shows it.
 */
package app.media;

import android.view.View;

import app.download.AppDialogFragment;

public class ViewHostFragment extends AppDialogFragment {
    public View hostView;
}
