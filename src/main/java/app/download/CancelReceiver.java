/*
 * Handles the cancel broadcast for one download: it stops or fails the task, drops it from the
 * service's pending list and starts the next queued download.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.video.common.DService;

/**
 * Receives broadcast to cancel task by id.
 */
public class CancelReceiver extends BroadcastReceiver {

    public final DService service;

    public CancelReceiver(DService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("cancel.download.action".equals(intent.getAction())) {

            // A missing extra yields -1, which cancel ignores because it only acts on non-negative
            // ids.
            int taskId = intent.getIntExtra("db_id", -1);
            AppServices.downloader.cancel(taskId);

            DService.removePendingId(service, taskId);
            DService.processNextDownload(service);
        }

    }

}
