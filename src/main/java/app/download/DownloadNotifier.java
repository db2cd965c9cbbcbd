package app.download;

import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.video.common.DownloadService;
import com.drasavik.videocutter.R;

import app.media.Analytics;
import app.media.AppPrefs;
import app.media.DownloadRequest;

import java.io.File;

/**
 * Reports progress and the final result of one download or cut task through a notification and a
 * local broadcast. The notification is always posted under id 111; entryId, the task's database
 * row, tags the broadcast and the stored result.
 */
public class DownloadNotifier implements Downloader.DownloadingListener {


    public final DownloadService service;
    public final NotificationCompat.Builder builder;
    public final NotificationManagerCompat notificationManager;
    public final Intent intent;
    public final int entryId;
    public final DownloadRequest task;

    public DownloadNotifier(DownloadService service, NotificationCompat.Builder builder,
                            NotificationManagerCompat notificationManager, Intent intent, int entryId,
                            DownloadRequest task) {
        this.service = service;
        this.builder = builder;
        this.notificationManager = notificationManager;
        this.intent = intent;
        this.entryId = entryId;
        this.task = task;
    }

    @Override
    public void onComplete(boolean success, String path) {

        // A fresh intent with the same action, so the completion broadcast carries none of the
        // "_progress" extras put on the shared intent.
        Intent broadcastIntent = new Intent(intent.getAction());

        broadcastIntent.putExtra("_id", entryId);
        if (success) {
            // A task with no trimStart counts as a plain download; any trimStart makes
            // it a cut.
            String eventName = task.trimStart == null ? "download_success" : "cut_success";

            Analytics.instance.tracker.logEvent(eventName, null);

            // Maps the row to the finished file. The failure branch stores null under the
            // same key.
            AppServices.taskDatabase.updateResult(entryId, path);

            broadcastIntent.putExtra("_file_name", path);

            builder.setContentText(service.getString(R.string.download_complete));
            // A max of 0 with a determinate bar removes the progress bar. Clearing the ongoing
            // flag lets the user dismiss the finished notification.
            builder.setProgress(0, 0, false);
            builder.setOngoing(false);
            notificationManager.notify(111, builder.build());


            // The media scan is sent only when gallery sync is on, so the file reaches the gallery
            // only then.
            if (AppPrefs.isGallerySyncEnabled()) {
                Intent mediaIntent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(path)));
                service.sendBroadcast(mediaIntent);
            }
        } else {
            // Handle error
            if (task.trimStart == null) {
                Analytics.log("download_fail", task.url);
            } else {
                Analytics.log("cut_fail", task.url);
                String detail = task.trimStart + " " + task.trimEnd +
                        task.url.replaceFirst("https://", "");
                Analytics.log("cut_fail_detail", detail);
                Crashlytics.logException(new IllegalStateException(detail));
            }

            // Removes whatever part of the file was written. A null or empty path is ignored.
            FileUtils.deleteFile(path);

            AppServices.taskDatabase.updateResult(entryId, null);

            broadcastIntent.putExtra("_failed", true);
            // On failure the progress notification is removed rather than left showing.
            notificationManager.cancel(111);
        }

        LocalBroadcastManager.getInstance(service.getApplicationContext())
                .sendBroadcast(broadcastIntent);

    }

    @Override
    public void onProgress(int progress) {
        // Update notification
        // A max of 100 means progress is read as a percentage, 0 to 100.
        builder.setProgress(100, progress, false);
        notificationManager.notify(111, builder.build());

        // The same intent object is reused on every call, so each broadcast overwrites the
        // previous "_progress" value.
        intent.putExtra("_progress", progress);
        LocalBroadcastManager.getInstance(service.getApplicationContext())
                .sendBroadcast(intent);
    }

}
