/*
 * Imports download entries that another app exported to external storage. importLegacyData finds
 * the exported file, checks read permission, and then parses and inserts the entries on the I/O
 * executor. The Boolean result goes to the UI thread through ImportCallback and on to
 * handleImportResult, which runs the caller's runnable on success or logs the task error. A
 * migrated flag, set only after a successful import, makes later calls return at once.
 */
package app.migration;

import android.Manifest;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import bolts.Task;

import com.zalrelin.LegacyEntry;
import com.video.common.DBModel;
import com.drasavik.videocutter.SelfApplication;

import app.logging.ErrorLogger;

import app.download.AppServices;
import app.download.AppUtils;
import app.download.FileUtils;
import app.download.TaskDatabase;
import app.download.TaskRegistry;
import app.download.TimeFormatter;
import app.media.Analytics;
import app.media.AppPrefs;

import java.io.File;
import java.util.List;

public class MigrationHelper {
    public static void importLegacyData(Activity activity, String packageName, Runnable runnable) {
        if (AppPrefs.migrated) {
            return;
        }

        // Path to saved file
        File external = Environment.getExternalStorageDirectory();
        File importFile = new File(external, legacyFileName(packageName));
        // This fallback name has no .json suffix and is used only when the .json file is missing.
        File extensionlessFile = new File(external, packageName.replaceAll("\\.", ""));
        if (!importFile.exists()) {
            if (extensionlessFile.exists()) {
                importFile = extensionlessFile;
            } else {
                importFile = null;
            }
        }
        if (importFile == null) {
            return;
        }
        // Returns early when the permission is not yet held, so the import runs only on a later
        // call that finds it granted.
        if (!AppUtils.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 963)) {
            return;
        }

        final File fileToImport = importFile;
        Task.call(() -> {
            Analytics.instance.tracker.track("r_migrate_start", null);
            // Read file and save to database
            List<DBModel> imports = LegacyEntry.from(FileUtils.readJsonListFile(LegacyEntry.class, fileToImport));
            if (TimeFormatter.isNotEmpty(imports)) {
                // We have results
                TaskDatabase database = AppServices.taskDatabase;
                SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
                for (DBModel data : imports) {
                    // Entries with an empty state are skipped rather than inserted.
                    if (!TextUtils.isEmpty(data.state)) {
                        sqLiteDatabase.insert("entry", null, database.toValues(data));
                    }
                }
                // Success is decided by hasEntries after the loop; the return values of insert are
                // ignored.
                if (AppServices.taskDatabase.hasEntries()) {
                    // Success
                    // We have imported some data. So delete the imported file
                    fileToImport.delete();
                    Analytics.instance.tracker.track("r_migrate_good", null);
                    // Set in memory for the check at the top of this method, and also persisted
                    // under the "migrated" key.
                    AppPrefs.migrated = true;
                    PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance).edit()
                            .putBoolean("migrated", true)
                            .apply();
                    return true;
                } else {
                    Analytics.logEvent("r_migrate_bad", imports.size());
                }
            }
            // Reached when the file held no entries or the database stayed empty; in both cases
            // the file is kept.
            return false;
        }, TaskRegistry.ioExecutor, null).continueWith(new ImportCallback(runnable), Task.UI_THREAD_EXECUTOR, null);
    }

    /**
     * Strips every dot from the package name and appends .json, e.g. a.b.c becomes abc.json.
     */
    public static String legacyFileName(String packageName) {
        return packageName.replaceAll("\\.", "") + ".json";
    }

    public static Object handleImportResult(Runnable runnable, Task<Boolean> task) {
        // A faulted task has a null result, so the result is compared, not unboxed.
        if (Boolean.TRUE.equals(task.getResult())) {
            runnable.run();
        } else if (task.getError() != null) {
            ErrorLogger.log(task.getError());
        }
        return null;
    }
}
