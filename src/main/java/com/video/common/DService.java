/*
 * Runs queued download rows one at a time as a started foreground service. enqueueDownload marks
 * or inserts a row as PENDING off the main thread, then starts the service with cmd 1.
 * onStartCommand adds the row id to pendingIds, which saveIds mirrors into SharedPreferences under
 * "ids", and posts a DownloadTask to the worker thread unless one is active. processNextDownload
 * drops rows that are gone or no longer pending, then starts the next row or stops the service.
 * Helpers set active through setActive; cmd 0 cancels the running FFmpeg session and moves on.
 */
package com.video.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import com.crashlytics.android.Crashlytics;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.tasks.Tasks;
import app.download.AppServices;
import app.download.AppUtils;
import app.download.CancelReceiver;
import app.download.Downloader;
import app.download.DownloadTask;
import app.download.NotificationHelper;
import app.download.TaskRegistry;
import app.media.DownloadRequest;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class DService extends Service {

    /**
     * Each id is drawn once when the class loads, in 0 to 99999, so it changes between process
     * runs.
     */
    public static final int foregroundNotificationId = new Random().nextInt(100000);
    public static final int completeNotificationId = new Random().nextInt(100000);

    public final String tag = DService.class.getSimpleName();
    public HandlerThread handlerThread;
    public NotificationCompat.Builder notificationBuilder;

    public Handler mainHandler;
    public Handler workerHandler;
    /**
     * String forms of row ids; as a HashSet its iteration order is not the order ids were added,
     * and processNextDownload takes whichever comes first.
     */
    public Set<String> pendingIds;
    /**
     * True while a download runs; it decides whether cmd 1 starts a task at once and whether cmd 0
     * does anything.
     */
    public boolean active;

    public BroadcastReceiver cancelReceiver = new CancelReceiver(this);

    // Static accessors for helper classes working on this service
    public static void processNext(DService service) {
        service.processNextDownload();
    }

    public static NotificationCompat.Builder getNotificationBuilder(DService service) {
        return service.notificationBuilder;
    }

    public static void showComplete(DService service) {
        service.showCompleteNotification();
    }

    public static void processNextDownload(DService service) { service.processNextDownload(); }

    public static void showCompleteNotification(DService service) { service.showCompleteNotification(); }

    public static Handler getMainHandler(DService service) {
        return service.mainHandler;
    }

    /**
     * Returns the value it was given so a caller can use the call inside an expression.
     */
    public static boolean setActive(DService service, boolean active) {
        service.active = active;
        return active;
    }

    public static void removePendingId(DService service, int id) {
        // Prefs are written only when the id was actually in the set.
        if (service.pendingIds.remove(String.valueOf(id))) {
            service.saveIds();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application's LocalBroadcastManager; onDestroy unregisters it from
        // that same instance.
        LocalBroadcastManager.getInstance(SelfApplication.instance).registerReceiver(cancelReceiver, new IntentFilter("cancel.download.action"));
        notificationBuilder = NotificationHelper.createNotification(DService.this, true);
        mainHandler = new Handler(Looper.getMainLooper());
        // One HandlerThread runs the posted DownloadTasks in order, off the main thread.
        handlerThread = new HandlerThread("ff_download");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        // A copy: the set returned by getStringSet must not be modified.
        pendingIds = new HashSet<String>(getPrefs().getStringSet("ids", new HashSet<String>()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(SelfApplication.instance).unregisterReceiver(cancelReceiver);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // quit discards any DownloadTask still waiting in the queue.
        handlerThread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing "cmd" gives -1, which matches no case, so the service only returns
            // START_STICKY.
            int command = intent.getIntExtra("cmd", -1);
            switch (command) {
                case 0: //Cancel the download
                    if (active) {
                        Downloader downloader = AppServices.downloader;
                        // A sessionId above 0 marks a running FFmpeg session and -1 marks none; an
                        // Error from cancel is swallowed and the queue still advances.
                        if (downloader.sessionId > 0) {
                            try {
                                FFmpeg.cancel();
                                downloader.sessionId = -1;
                            } catch (Error e) {
                                // Ignored
                            }
                        }
                        processNextDownload();
                    }
                    break;
                case 1: //Start download
                    int id = intent.getIntExtra("db_id", -1);
                    String title = intent.getStringExtra("notification_title");
                    if (id >= 0) {
                        // The id is kept even while another download is active, so
                        // processNextDownload can pick it up later.
                        pendingIds.add(String.valueOf(id));
                        saveIds();
                    }
                    if (!active) {
                        if (id >= 0) {
                            workerHandler.post(new DownloadTask(this, id));
                            if (!TextUtils.isEmpty(title)) {
                                notificationBuilder.setContentTitle(title);
                            } else {
                                notificationBuilder.setContentTitle(NotificationHelper.getDownloadingTitle());
                            }
                            // Calling startForeground here meets the rule that a service launched
                            // by startForegroundService must soon call it.
                            startForeground(foregroundNotificationId, notificationBuilder.build());
                        } else {
                            // With no row id, as sent by startDownloadService, the persisted queue
                            // is resumed instead.
                            processNextDownload();
                        }
                    }
                    break;
            }
        }
        // After the system kills and restarts a sticky service the intent is null, so nothing is
        // done until a new command arrives.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public final SharedPreferences getPrefs() {
        return getSharedPreferences("new_d_service", Context.MODE_PRIVATE);
    }

    public final void processNextDownload() {
        DBModel model = null;
        // For example, with pendingIds {"4","7"} where row 4 is FAILED and row 7 is PENDING, id 4
        // is removed and the loop stops on row 7.
        while (!pendingIds.isEmpty() && (model == null || !model.isPending())) {
            String first = pendingIds.iterator().next();
            model = AppServices.taskDatabase.getById(Integer.valueOf(first));
            // A missing or non-pending (e.g. failed) row is dropped so it does not block the rest.
            if (model == null || !model.isPending()) {
                pendingIds.remove(first);
                saveIds();
            }
        }
        // No pending row left ends the service. A pending one runs in the foreground, also when
        // the service was started without a row id.
        if (model != null && model.isPending()) {
            workerHandler.post(new DownloadTask(this, model.id));
            startForeground(foregroundNotificationId, notificationBuilder.build());
        } else {
            try {
                // On Android 8+ startForeground comes first, so a service launched by
                // startForegroundService has called it before stopping.
                if (Util.SDK_INT >= Build.VERSION_CODES.O) {
                    startForeground(foregroundNotificationId, notificationBuilder.build());
                }
                stopSelf();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    public final void showCompleteNotification() {
        // A new builder under completeNotificationId, with progress cleared and auto-cancel on, so
        // it does not replace the foreground notification.
        NotificationCompat.Builder builder = NotificationHelper.createNotification(DService.this, false);
        builder.setContentText(getString(R.string.download_complete));
        builder.setProgress(0, 0, false);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        NotificationManagerCompat.from(DService.this).notify(completeNotificationId, builder.build());
    }

    public final void saveIds() {
        getPrefs().edit().putStringSet("ids", pendingIds)
                .apply();
    }

    /**
     * A non-negative id re-marks that existing row as PENDING; a negative id inserts a new row
     * built from info. The success listener reads info.title on both paths, so info must be
     * non-null.
     */
    public static void enqueueDownload(final Context context, final int id, final DownloadRequest info) {
        Tasks.call(TaskRegistry.fixedExecutor, () -> {
            int rowId = id;
            if (rowId >= 0) {
                AppServices.taskDatabase.updateState(rowId, "PENDING");
            } else {
                DBModel model = new DBModel(info);
                rowId = (int) AppServices.taskDatabase.insert(model);
            }
            return rowId;
        }).addOnSuccessListener(rowId -> {
            if (rowId >= 0) {
                String notificationTitle = info.title;
                Intent intent = new Intent(context, DService.class);
                intent.putExtra("cmd", 1);
                if (notificationTitle != null) {
                    intent.putExtra("notification_title", notificationTitle);
                }
                // Row id 0 still starts the service but sends no "db_id"; onStartCommand then sees
                // -1 and resumes the queue.
                if (rowId > 0) {
                    intent.putExtra("db_id", rowId);
                }
                // startForegroundService on Android 8+ obliges the service to call
                // startForeground, which onStartCommand or processNextDownload does.
                if (AppUtils.isBelowOreo()) {
                    context.startService(intent);
                } else {
                    context.startForegroundService(intent);
                }
            }
        });
    }


    /**
     * Sends cmd 1 with no row id, so a service that is not active resumes its persisted queue.
     */
    public static void startDownloadService(Context context) {
        Intent intent = new Intent(context, DService.class);
        intent.putExtra("cmd", 1);
        if (AppUtils.isBelowOreo()) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }

}
