/*
 * Receiver bound to one DownloadTracker, handing each broadcast's download id to the static
 * recheck together with that tracker.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards download-complete broadcasts to DownloadTracker.recheck.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    public final DownloadTracker tracker;

    public DownloadCompleteReceiver(DownloadTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra yields -1, which still reaches recheck.
        long id = intent.getLongExtra("extra_download_id", -1L);
        DownloadTracker.recheck(this.tracker, id);
    }
}
