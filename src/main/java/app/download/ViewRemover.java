/*
 * Removes a given button from its container when run, so the removal can be scheduled as a
 * Runnable.
 */
package app.download;

import android.view.ViewGroup;
import android.widget.Button;

public final class ViewRemover implements Runnable {
    public final ViewGroup container;
    public final Button button;

    public ViewRemover(ViewGroup container, Button button) {
        this.container = container;
        this.button = button;
    }

    @Override
    public void run() {
        container.removeView(button);
    }
}
