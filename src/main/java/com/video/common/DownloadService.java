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

import b.e.a.e_2;
import b.e.a.h_2;

import b.e.b.a_2;

import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;

import d.b.a.b_2;
import d.e.a.b.i.k_2;
import app.download.AppServices;
import app.download.Downloader;
import app.download.DownloadCancelReceiver;
import app.download.DownloadNotifier;
import app.download.TaskRegistry;
import app.media.core.DownloadInfo;

public class DownloadService extends e_2 {

    public BroadcastReceiver cancelReceiver = new DownloadCancelReceiver(this);

    @Override
    public boolean c() {
        Downloader cache = AppServices.cacheManager;
        // A positive sessionId marks a running session; it is reset to -1 after cancelling, and an
        // Error from the cancel call is ignored.
        if (cache.sessionId > 0) {
            try {
                b_2.a();
                cache.sessionId = -1;
            } catch (Error e) {
                // Probably already canceled
            }
        }
        return true;
    }

    @Override
    public void onCreate() {
        b.n.a.b_2.a(this).a(cancelReceiver, new IntentFilter("cancel.download.action"));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        b.n.a.b_2.a(this).a(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public void a(Intent intent) {
        // Only one download runs at a time; while a session is open the intent is dropped, not
        // queued.
        if ((AppServices.cacheManager.sessionId != -1)) {
            return;
        }
        // This service reads "_id", unlike DService which reads "db_id".
        int dbId = intent.getIntExtra("_id", -1);
        if (dbId >= 0) {
            DBModel model = AppServices.extractorRegistry.find(dbId);
            if (model != null) {
                DownloadInfo info = DownloadInfo.fromModel(model);
                // Only pending rows with a non-empty url start a download.
                if ("PENDING".equals(model.state) && !TextUtils.isEmpty(info.url)) {
                    //Prepare notification
                    Intent intent1 = new Intent(DownloadService.this, LinkActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent1.setAction("not_click");
                    PendingIntent pIntent = PendingIntent.getActivity(DownloadService.this, 0, intent1, 0);
                    h_2.Builder b = new h_2.Builder(DownloadService.this, "download");
                    b.N.icon = R.drawable.exo_icon_play;
                    b.C = a_2.a(DownloadService.this, R.color.prim_color);
                    Notification notification = b.N;
                    notification.defaults = Notification.DEFAULT_LIGHTS;
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    b.a(2, true);
                    b.a(16, true);

                    b.f = pIntent;
                    b.l = Notification.PRIORITY_DEFAULT;
                    b.d = h_2.Builder.a(info.title);
                    b.e.a.k_2 notifyHelper = new b.e.a.k_2(DownloadService.this);
                    // VERSION_CODES.O
                    if (Build.VERSION.SDK_INT >= 26) {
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
                    b.r = 100;
                    b.s = 0;
                    b.t = false;
                    // The fixed id 111 makes each download reuse one notification.
                    notifyHelper.a(111, b.a());
                    //Create a download intent
                    Intent i = new Intent("splity.intent.action");
                    i.putExtra("_id", dbId);
                    Downloader cache = AppServices.cacheManager;
                    cache.download(3, dbId, info, new DownloadNotifier(this, b, notifyHelper, i, dbId, info));
                }
            }
        }
    }

    public static void enqueueDownload(Context context, int id, DownloadInfo info) {
        k_2.a(TaskRegistry.fixedExecutor, () -> {
            int rowId = id;
            // Existing rows are reset to PENDING; otherwise the info is inserted as a new row.
            if (rowId >= 0) {
                AppServices.extractorRegistry.updateState(rowId, "PENDING");
            } else {
                DBModel model = new DBModel(info);
                rowId = (int) AppServices.extractorRegistry.insert(model);
            }
            return rowId;
        }).a((d.e.a.b.i.e_2<Integer>) databaseId -> {
            // Unlike DService, row 0 is also passed on here; only a negative id starts nothing.
            if (databaseId >= 0) {
                Intent downloadIntent = new Intent(context, DownloadService.class);
                downloadIntent.putExtra("_id", databaseId);
                e_2.a(context, DownloadService.class, 101, downloadIntent);
            }
        });
    }

}
