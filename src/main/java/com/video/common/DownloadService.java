/*
 * Runs one download per work item as a JobIntentService. enqueueDownload marks or inserts a row as
 * PENDING on an executor, then enqueues work carrying "_id". onHandleWork loads that row, posts a
 * progress notification with id 111 on the "download" channel, and hands the row to
 * AppServices.downloader together with a DownloadNotifier. onStopCurrentWork cancels a running
 * FFmpeg session. The cancel receiver stays registered from onCreate to onDestroy.
 */
package com.video.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.android.gms.tasks.Tasks;
import app.download.AppServices;
import app.download.Downloader;
import app.download.DownloadCancelReceiver;
import app.download.DownloadNotifier;
import app.download.TaskRegistry;
import app.media.DownloadRequest;

public class DownloadService extends JobIntentService {

    public BroadcastReceiver cancelReceiver = new DownloadCancelReceiver(this);

    @Override
    public boolean onStopCurrentWork() {
        Downloader downloader = AppServices.downloader;
        // A sessionId above 0 marks a running session; an Error from cancel is ignored.
        if (downloader.sessionId > 0) {
            try {
                FFmpeg.cancel();
                downloader.sessionId = -1;
            } catch (Error e) {
                // Probably already canceled
            }
        }
        // Returning true asks JobIntentService to reschedule the stopped work.
        return true;
    }

    @Override
    public void onCreate() {
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("cancel.download.action"));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public void onHandleWork(Intent intent) {
        // Any sessionId other than -1 ends this work item without running it, and it is not
        // retried.
        if ((AppServices.downloader.sessionId != -1)) {
            return;
        }
        int dbId = intent.getIntExtra("_id", -1);
        if (dbId >= 0) {
            DBModel model = AppServices.taskDatabase.getById(dbId);
            if (model != null) {
                DownloadRequest info = DownloadRequest.fromModel(model);
                // Only a PENDING row with a non-empty url goes on; any other work item ends
                // without output.
                if ("PENDING".equals(model.state) && !TextUtils.isEmpty(info.url)) {
                    //Prepare notification
                    Intent openIntent = new Intent(DownloadService.this, LinkActivity.class);
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    openIntent.setAction("not_click");
                    PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, openIntent, 0);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this, "download");
                    builder.setSmallIcon(R.drawable.exo_icon_play);
                    builder.setColor(ContextCompat.getColor(DownloadService.this, R.color.prim_color));
                    // setDefaults(DEFAULT_LIGHTS) also sets FLAG_SHOW_LIGHTS.
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    builder.setOngoing(true);
                    builder.setAutoCancel(true);

                    builder.setContentIntent(contentIntent);
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    builder.setContentTitle(info.title);
                    NotificationManagerCompat notifyHelper = NotificationManagerCompat.from(DownloadService.this);
                    // Android 8+ shows nothing on the "download" channel until it exists, and
                    // creating it again with the same id does not duplicate it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CharSequence name = getString(R.string.channel_name);
                        String description = getString(R.string.channel_description);
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel channel = new NotificationChannel("download", name, importance);
                        channel.setDescription(description);
                        channel.enableVibration(false);
                        channel.enableLights(false);
                        NotificationManager notificationManager = getSystemService(NotificationManager.class);
                        notificationManager.createNotificationChannel(channel);
                    }
                    // Starts as determinate progress at 0 of 100.
                    builder.setProgress(100, 0, false);
                    notifyHelper.notify(111, builder.build());
                    //Create a download intent
                    Intent progressIntent = new Intent("splity.intent.action");
                    progressIntent.putExtra("_id", dbId);
                    AppServices.downloader.download(3, dbId, info, new DownloadNotifier(this, builder, notifyHelper, progressIntent, dbId, info));
                }
            }
        }
    }

    /**
     * Same row rules as DService.enqueueDownload, but row id 0 is enqueued as well; every item
     * uses job id 101, as JobIntentService expects one id per service class.
     */
    public static void enqueueDownload(Context context, int id, DownloadRequest info) {
        Tasks.call(TaskRegistry.fixedExecutor, () -> {
            int rowId = id;
            if (rowId >= 0) {
                AppServices.taskDatabase.updateState(rowId, "PENDING");
            } else {
                DBModel model = new DBModel(info);
                rowId = (int) AppServices.taskDatabase.insert(model);
            }
            return rowId;
        }).addOnSuccessListener(databaseId -> {
            if (databaseId >= 0) {
                Intent downloadIntent = new Intent(context, DownloadService.class);
                downloadIntent.putExtra("_id", databaseId);
                JobIntentService.enqueueWork(context, DownloadService.class, 101, downloadIntent);
            }
        });
    }

}
