/*
 * Handles the export button of a migration dialog. It copies download entries from the local
 * database into a JSON file at the root of external storage, writes a second JSON file with one
 * preference, and then opens the store page of the target app. The file name comes from
 * MigrationHelper.legacyFileName, the same scheme importLegacyData looks for. The store page opens
 * whether or not the export worked.
 */
package app.migration;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalrelin.PrefsObj;
import com.video.common.DBModel;
import com.drasavik.videocutter.SelfApplication;

import app.download.AppServices;
import app.download.AppUtils;
import app.download.FileUtils;
import app.media.Analytics;
import app.media.AppPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ExportClickListener implements DialogInterface.OnClickListener {
    public final String targetPackage;
    public final Activity activity;
    public final boolean finishActivity;

    public ExportClickListener(Activity activity, String targetPackage, boolean finishActivity) {
        this.activity = activity;
        this.targetPackage = targetPackage;
        this.finishActivity = finishActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        File external = Environment.getExternalStorageDirectory();
        String packageName = SelfApplication.instance.getPackageName();

        // Fetch from DB
        Cursor cursor = AppServices.taskDatabase.getReadableDatabase()
                .query("entry", null, null, null, null, null, null);
        List<DBModel> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            DBModel data = new DBModel(cursor);
            // Keeps every unfinished entry and every entry without a file path, but drops finished
            // entries whose file no longer exists on disk.
            if (!data.isFinished() || TextUtils.isEmpty(data.file) || new File(data.file).exists()) {
                results.add(data);
            }
        }
        cursor.close();

        // Create File
        File destFile = new File(external, MigrationHelper.legacyFileName(packageName));
        FileUtils.writeJsonList(DBModel.class, results, destFile);

        // Success is judged only by whether the file exists after the write.
        if (destFile.exists()) {
            // Data is exported successfully
            Analytics.instance.tracker.track("migrate_good", null);
            PrefsObj prefsObj = new PrefsObj(AppPrefs.forceRateOptout);
            // Uses the same dot-stripped package name with a _prefs.json suffix, e.g. a.b.c gives
            // abc_prefs.json.
            File prefsFile = new File(external, packageName.replaceAll("\\.", "") + "_prefs.json");
            FileUtils.writeText(
                    AppServices.moshi.adapter(PrefsObj.class).toJson(prefsObj),
                    prefsFile
            );
            Toast.makeText(SelfApplication.instance, "Your data is saved", Toast.LENGTH_SHORT).show();
        } else {
            // we failed to write data
            Analytics.instance.tracker.track("migrate_bad", null);
        }

        AppUtils.openAdInPlayStore(
                activity,
                targetPackage,
                "utm_source%3Dvideos%26utm_medium%3Dslash%26utm_campaign%3Dslash"
        );

        if (finishActivity) {
            activity.finish();
        }
    }
}
