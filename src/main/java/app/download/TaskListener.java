/*
 * Turns downloader callbacks for one task into service state, database updates, notifications and
 * local broadcasts. After each finish it queues the next download on the main thread.
 */
package app.download;

import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.video.common.DService;

/**
 * Listens for task progress event.
 */
public class TaskListener implements Downloader.DownloadingListener {
    public final Intent progressIntent;
    public final DownloadTask task;

    public TaskListener(DownloadTask task, Intent progressIntent) {
        this.task = task;
        this.progressIntent = progressIntent;
    }

    @Override
    public void onComplete(boolean success, String fileName) {
        DService.setActive(task.service, false);
        Intent intent = new Intent("splity.intent.action");
        intent.putExtra("_id", task.taskId);
        if (success) {
            DService.removePendingId(task.service, task.taskId);
            AppServices.taskDatabase.updateResult(task.taskId, fileName);
            DService.showCompleteNotification(task.service);
            AppUtils.scanMediaFile(fileName);
            intent.putExtra("_file_name", fileName);
        } else {
            //Delete the partial file
            FileUtils.deleteFile(fileName);
            AppServices.taskDatabase.updateResult(task.taskId, null);
            intent.putExtra("_failed", true);
            task.service.stopForeground(true);
        }

        LocalBroadcastManager.getInstance(task.service.getApplicationContext()).sendBroadcast(intent);
        // The next download is started from the main thread, not from the thread that ran FFmpeg.
        DService.getMainHandler(task.service).post(() -> {
            DService.processNextDownload(task.service);
        });


    }

    @Override
    public void onProgress(int progress) {
        NotificationCompat.Builder builder = DService.getNotificationBuilder(task.service);
        builder.setProgress(100, progress, false);
        task.service.startForeground(DService.foregroundNotificationId,
                DService.getNotificationBuilder(task.service).build());
        // The same intent is reused, so each broadcast replaces the previous _progress value.
        progressIntent.putExtra("_progress", progress);
        LocalBroadcastManager.getInstance(task.service.getApplicationContext())
                .sendBroadcast(progressIntent);
    }
}
