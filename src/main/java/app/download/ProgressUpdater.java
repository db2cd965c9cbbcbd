/*
 * Holds a progress bar and a fixed value and applies that value when run, so the update can be
 * passed along as a Runnable.
 */
package app.download;

import com.video.common.AnimatedProgressBar;

public class ProgressUpdater implements Runnable {
    public final AnimatedProgressBar progressBar;
    public final int progress;

    public ProgressUpdater(AnimatedProgressBar progressBar, int progress) {
        this.progressBar = progressBar;
        this.progress = progress;
    }

    @Override
    public void run() {
        progressBar.setProgress(progress);
    }
}
