/*
 * Drives the tracker's polling loop: each run does one progress poll, then reposts itself one
 * second later on the tracker's handler while polling is set.
 */
package app.download;

public class ProgressPoller implements Runnable {
    public final DownloadTracker tracker;

    public ProgressPoller(DownloadTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        try {
            DownloadTracker.pollProgress(this.tracker);
        } finally {
            // stopPolling (nothing tracked or active) ends the chain here.
            if (this.tracker.polling) {
                DownloadTracker.getHandler(this.tracker).postDelayed(DownloadTracker.getPollRunnable(this.tracker), 1000);
            }
        }
    }
}
