/*
 * Adapts a Runnable to a click listener: each click runs the action, whichever view was clicked.
 */
package app.download;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    private final Runnable action;

    public RunnableClickListener(Runnable action) {
        this.action = action;
    }

    @Override
    public final void onClick(final View view) {
        action.run();
    }
}
