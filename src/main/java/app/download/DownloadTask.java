/*
 * Starts one queued download: it loads the task's database row, and only when the row is PENDING
 * with a non-empty url marks the service active and hands the request to the shared downloader
 * with three retries.
 */
package app.download;

import android.content.Intent;
import android.text.TextUtils;

import app.media.DownloadRequest;
import com.video.common.DBModel;
import com.video.common.DService;

/**
 * Starts the download of a pending entry.
 */
public class DownloadTask implements Runnable {
    public final DService service;
    public final int taskId;

    public DownloadTask(DService service, int taskId) {
        this.service = service;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        DBModel model = AppServices.taskDatabase.getById(taskId);
        DownloadRequest request = DownloadRequest.fromModel(model);
        if ("PENDING".equals(model.state) && !TextUtils.isEmpty(model.url)) {
            // This intent, tagged with the task id, is reused by TaskListener for every progress
            // broadcast of this task.
            Intent intent = new Intent("splity.intent.action");
            intent.putExtra("_id", taskId);
            DService.setActive(service, true);
            AppServices.downloader.download(3, taskId, request, new TaskListener(this,intent));
        }
    }

}
