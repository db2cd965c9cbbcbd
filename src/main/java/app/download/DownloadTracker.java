/*
 * Hands video downloads to the system DownloadManager and links each queue id to the task-database
 * entry it fills, mirroring that map in "dload_state" preferences so tracking resumes after a
 * restart. init must run first: it creates the single instance, a "progress_checker" handler
 * thread and a DOWNLOAD_COMPLETE receiver. It leaves instance null when the remote
 * "download_manager" flag is off with nothing cached, or when the service is missing. Enqueue,
 * sync, recheck and removal run as runnables on that thread. While polling is set, ProgressPoller
 * runs pollProgress each second to broadcast percentages, and syncDownloads turns finished rows
 * into database results and outcome broadcasts.
 */
package app.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.video.common.DBModel;
import com.video.common.DownloadService;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import app.logging.ErrorLogger;
import app.media.AppPrefs;
import app.media.Analytics;
import app.media.DownloadRequest;

import util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadTracker {
    /**
     * Set only by init; stays null when tracking is off or no DownloadManager exists, and
     * saveVideo then returns false.
     */
    public static DownloadTracker instance;
    public BroadcastReceiver completeReceiver = new DownloadCompleteReceiver(this);
    public DownloadManager downloadManager;
    /**
     * Keys are DownloadManager queue ids, values are task-database entry ids; after init, each put
     * or remove is paired with the same change to the "dload_state" preferences, keyed by the
     * queue id as a decimal string.
     */
    public final HashMap<Long, Integer> downloadIdMap = new HashMap();
    public Handler handler;
    /**
     * Reused by pollProgress, which overwrites its extras for each row and broadcasts a copy.
     */
    public Intent progressIntent = new Intent("splity.intent.action");
    /**
     * True while pollRunnable is scheduled; ProgressPoller reposts itself only while this stays
     * true.
     */
    public boolean polling = false;

    public Runnable pollRunnable = new ProgressPoller(this);
    public HandlerThread thread;

    public DownloadTracker() {
    }

    public static void recheck(DownloadTracker tracker, long downloadId) {
        tracker.recheckDownload(downloadId);
    }


    public static Runnable getPollRunnable(DownloadTracker tracker) {
        return tracker.pollRunnable;
    }

    public static Handler getHandler(DownloadTracker tracker) {
        return tracker.handler;
    }

    /**
     * Tracking starts when the remote flag is on or ids survive from an earlier run. Example: flag
     * false and empty prefs mean nothing is created and instance keeps its prior value.
     */
    public static void init(Context context) {
        boolean trackAll = FirebaseRemoteConfig.getInstance().getBoolean("download_manager");
        SharedPreferences prefs = context.getSharedPreferences("dload_state", Context.MODE_PRIVATE);
        Map<String, ?> cachedItems = prefs.getAll();
        if (trackAll || !cachedItems.isEmpty()) {
            instance = new DownloadTracker();
            instance.downloadManager = (DownloadManager) context.getSystemService("download");
            // A null service clears instance before any thread or receiver is set up.
            if (instance.downloadManager == null) {
                instance = null;
                return;
            }
            instance.thread = new HandlerThread("progress_checker");
            instance.thread.start();
            instance.handler = new Handler(instance.thread.getLooper());
            context.registerReceiver(instance.completeReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
            if (!cachedItems.isEmpty()) {
                for (String idstr : cachedItems.keySet()) {
                    // Restores the persisted map; each key must parse as a long and each value
                    // must be an Integer, or the parse or the cast throws.
                    instance.downloadIdMap.put(Long.valueOf(idstr), (Integer) cachedItems.get(idstr));
                }
            }
            // Restored ids start the poller and queue a pruning sync, which reports any that
            // completed since they were saved and drops ids whose entries are missing, finished or
            // failed.
            if (!instance.downloadIdMap.isEmpty()) {
                if (!instance.polling) {
                    instance.handler.post(instance.pollRunnable);
                    instance.polling = true;
                }
                instance.requestSync();
            }
        }
    }

    public final void startPolling() {
        // The flag keeps repeated calls from starting a second poll chain.
        if (!this.polling) {
            this.handler.post(this.pollRunnable);
            this.polling = true;
        }
    }

    public final void stopPolling() {
        // Removing the pending post and clearing the flag together end the loop, even mid-run,
        // because ProgressPoller checks the flag before reposting.
        this.handler.removeCallbacks(this.pollRunnable);
        this.polling = false;
    }

    /**
     * On the handler thread, loads the entry and sends a request hidden from the Downloads UI,
     * with a User-Agent header, over mobile or Wi-Fi, into a unique file named from the title. It
     * then records the id and starts polling. A missing entry is only logged.
     */
    public final void enqueue(final int entryId) {
        this.handler.post(new Runnable() {
            public void run() {
                DBModel entry = AppServices.taskDatabase.getById(entryId);
                if (entry == null) {
                    Analytics.instance.tracker.logEvent("wtf_model_is_null", null);
                    return;
                }
                Uri uri = Uri.parse(entry.url);
                File destinationFile = new File(FileUtils.createUniqueFileName(entry.title));
                try {
                    long queueId = DownloadTracker.this.downloadManager.enqueue(new DownloadManager.Request(uri).setVisibleInDownloadsUi(false).addRequestHeader("User-Agent", AppUtils.getUserAgent()).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI).setTitle(destinationFile.getName()).setDestinationUri(Uri.fromFile(destinationFile)));
                    // Map and preferences are updated before polling starts, so the first poll
                    // already sees this id.
                    DownloadTracker.this.downloadIdMap.put(Long.valueOf(queueId), Integer.valueOf(entryId));
                    SelfApplication.instance.getSharedPreferences("dload_state", Context.MODE_PRIVATE).edit().putInt(String.valueOf(queueId), entryId).apply();
                    DownloadTracker.this.startPolling();
                } catch (NullPointerException e) {
                    // For a null pointer, bad argument or security exception, the error is logged
                    // and the entry goes to DownloadService with a request built from the same
                    // model; no id is tracked then.
                    ErrorLogger.log(e);
                    DownloadService.enqueueDownload(SelfApplication.instance, entryId, DownloadRequest.fromModel(entry));
                } catch (IllegalArgumentException e2) {
                    ErrorLogger.log(e2);
                    DownloadService.enqueueDownload(SelfApplication.instance, entryId, DownloadRequest.fromModel(entry));
                } catch (SecurityException e3) {
                    ErrorLogger.log(e3);
                    DownloadService.enqueueDownload(SelfApplication.instance, entryId, DownloadRequest.fromModel(entry));
                }
            }
        });
    }

    /**
     * Sync runs first without pruning, so a download already reported complete is handled and
     * forgotten there. If the id is still tracked afterwards, the manager has not reported it
     * complete, so it is forgotten and its entry marked failed. Example: id 42 succeeded, so sync
     * removes it and the lookup finds nothing; id 42 not complete, so it goes through forget and
     * then cancel.
     */
    public final void recheckDownload(final long downloadId) {
        this.handler.post(new Runnable() {
            public void run() {
                DownloadTracker.this.syncDownloads(false);
                Integer entryId = DownloadTracker.this.downloadIdMap.get(Long.valueOf(downloadId));
                if (downloadId > 0 && entryId != null) {
                    DownloadTracker.this.forget(downloadId);
                    DownloadTracker.this.cancel(entryId.intValue());
                }
            }
        });
    }

    /**
     * Only the tracking record is dropped, not the download or the entry; apply writes the
     * preference change asynchronously.
     */
    public final void forget(long downloadId) {
        this.downloadIdMap.remove(Long.valueOf(downloadId));
        SelfApplication.instance.getSharedPreferences("dload_state", Context.MODE_PRIVATE).edit().remove(String.valueOf(downloadId)).apply();
    }

    /**
     * Reports completed tracked downloads, success or failure. With pruneStale, tracked ids not
     * reported complete are dropped when their entry is missing, finished or failed.
     */
    public final void syncDownloads(boolean pruneStale) {
        if (!this.downloadIdMap.isEmpty()) {
            // Works on a copy: ids reported complete are removed from it, leaving the others for
            // the pruning pass.
            Set<Long> filtered = new HashSet(this.downloadIdMap.keySet());
            long[] ids = TimeFormatter.toLongArray(filtered);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(ids);
            // OR of the two status flags matches rows in either state.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
            Cursor c = this.downloadManager.query(query);
            // A null cursor ends the sync without pruning.
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                long downloadId = c.getLong(c.getColumnIndex("_id"));
                Integer entryId = this.downloadIdMap.get(Long.valueOf(downloadId));
                if (entryId != null) {
                    filtered.remove(Long.valueOf(downloadId));
                    // Under this filter any status other than STATUS_SUCCESSFUL is STATUS_FAILED.
                    boolean success = c.getInt(c.getColumnIndex("status")) == DownloadManager.STATUS_SUCCESSFUL;
                    Intent intent = new Intent("splity.intent.action");
                    intent.putExtra("_id", entryId.intValue());
                    if (success) {
                        Analytics.instance.tracker.logEvent("android_download_success", null);
                        // The local URI's path becomes the stored file name; a scheme other than
                        // "file" is only logged as a "wtf_" event, and the path is still used.
                        Uri uri = Uri.parse(c.getString(c.getColumnIndex("local_uri")));
                        String fname = uri.getPath();
                        String scheme = uri.getScheme();
                        if (!"file".equals(scheme)) {
                            Analytics.instance.tracker.logEvent(StringUtils.join("wtf_", scheme), null);
                        }
                        intent.putExtra("_file_name", fname);
                        // Marks the entry FINISHED with that path; the media-scan broadcast
                        // follows only when gallery sync is enabled.
                        AppServices.taskDatabase.updateResult(entryId.intValue(), fname);
                        if (AppPrefs.isGallerySyncEnabled()) {
                            SelfApplication.instance.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                        }
                    } else {
                        // On failure the user sees a short error toast, and the entry is marked
                        // FAILED with the _failed extra set.
                        Toast.makeText(SelfApplication.instance, R.string.error_text_unknown, Toast.LENGTH_SHORT).show();
                        Analytics.instance.tracker.logEvent("android_download_fail", null);
                        intent.putExtra("_failed", true);
                        AppServices.taskDatabase.updateResult(entryId.intValue(), null);
                    }
                    // Listeners are told before the id is forgotten, so each reported id leaves
                    // both the map and the preferences.
                    LocalBroadcastManager.getInstance(SelfApplication.instance).sendBroadcast(intent);
                    forget(downloadId);
                }
            }
            c.close();
            if (pruneStale) {
                for (Long downloadId2 : filtered) {
                    // Ids left in filtered were not reported complete; each one is dropped only
                    // when its entry is missing, finished or failed, so pending or running
                    // downloads stay tracked.
                    Integer entryId2 = instance.downloadIdMap.get(downloadId2);
                    if (entryId2 != null) {
                        DBModel entry = AppServices.taskDatabase.getById(entryId2.intValue());
                        if (entry == null || entry.isFinished() || entry.isFailed()) {
                            forget(downloadId2.longValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs the cancel, tells local listeners the entry failed and marks it FAILED; it leaves
     * tracked ids and the DownloadManager alone, so callers forget the id themselves.
     */
    public final void cancel(int entryId) {
        Analytics.instance.tracker.logEvent("android_download_cancel", null);
        Intent intent = new Intent("splity.intent.action");
        intent.putExtra("_id", entryId);
        intent.putExtra("_failed", true);
        LocalBroadcastManager.getInstance(SelfApplication.instance).sendBroadcast(intent);
        AppServices.taskDatabase.updateResult(entryId, null);
    }

    /**
     * Returns false when init left no instance; otherwise it returns true at once, before any
     * database or download work has run.
     */
    public static boolean saveVideo(DownloadRequest videoData, final int entryId) {
        if (instance == null) {
            Analytics.instance.tracker.logEvent("wtf_download_manager", null);
            return false;
        }
        Analytics.logEvent("video_save_and", videoData.parentUrl);
        Tasks.call(TaskRegistry.fixedExecutor, () -> {
            // A non-negative entryId reuses that row, set back to PENDING; a negative one inserts
            // a new row built from the request, its long row id narrowed to int.
            if (entryId >= 0) {
                AppServices.taskDatabase.updateState(entryId, "PENDING");
                return Integer.valueOf(entryId);
            }
            return Integer.valueOf((int) AppServices.taskDatabase.insert(new DBModel(videoData)));
        }).addOnSuccessListener(savedId -> {
            // insert yields -1 on failure, so nothing is enqueued then.
            if (savedId.intValue() >= 0) {
                // The success listener runs on the main thread; enqueue then moves the work onto
                // the handler thread.
                DownloadTracker.instance.enqueue(savedId.intValue());
            }
        });
        return true;
    }

    /**
     * Runs from ProgressPoller on the handler thread; with nothing tracked, polling stops.
     */
    public static void pollProgress(DownloadTracker tracker) {
        if (tracker.downloadIdMap.isEmpty()) {
            tracker.stopPolling();
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        // Everything except successful or failed downloads
        query.setFilterByStatus(~(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED));
        query.setFilterById(TimeFormatter.toLongArray(new HashSet(tracker.downloadIdMap.keySet())));
        Cursor c;
        try {
            c = tracker.downloadManager.query(query);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return;
        }
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                do {
                    long downloadId = c.getLong(c.getColumnIndex("_id"));
                    Integer entryId = tracker.downloadIdMap.get(Long.valueOf(downloadId));
                    if (entryId != null) {
                        long bytesSoFar = c.getLong(c.getColumnIndex("bytes_so_far"));
                        long totalBytes = c.getLong(c.getColumnIndex("total_size"));
                        // total_size stays non-positive until the size is known, so those rows are
                        // skipped.
                        if (totalBytes > 0) {
                            // Example: 512 of 2048 bytes gives 0.25 × 100 = 25; the int cast
                            // truncates, so 999 of 1000 gives 99. A result of 0 is not broadcast.
                            int progress = (int) ((((float) bytesSoFar) * 1.0f) / ((float) totalBytes) * 100.0f);
                            if (progress > 0) {
                                tracker.progressIntent.putExtra("_id", entryId.intValue());
                                tracker.progressIntent.putExtra("_progress", progress);
                                // Sends a copy so later edits to the shared intent cannot alter
                                // one already sent.
                                LocalBroadcastManager.getInstance(SelfApplication.instance).sendBroadcast(new Intent(tracker.progressIntent));
                            }
                        }
                    }
                } while (c.moveToNext());
            } else {
                // No tracked download is still active, so polling stops; finished ones are left to
                // syncDownloads.
                tracker.stopPolling();
            }
        } finally {
            c.close();
        }
    }

    /**
     * Queues a pruning sync on the handler thread.
     */
    public final void requestSync() {
        this.handler.post(new Runnable() {
            public void run() {
                DownloadTracker.this.syncDownloads(true);
            }
        });
    }

    /**
     * Removes the download from the manager; a failure there is only logged, and the id is still
     * forgotten and the entry marked failed.
     */
    public final void removeDownload(final long downloadId, final int entryId) {
        this.handler.post(new Runnable() {
            public void run() {
                try {
                    DownloadTracker.instance.downloadManager.remove(downloadId);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                DownloadTracker.instance.forget(downloadId);
                DownloadTracker.instance.cancel(entryId);
            }
        });
    }
}
