/*
 * Fills a spinner with candidate download folders, on removable volumes and on primary external
 * storage, and lets the user rename the folder part of the selected entry in a text dialog.
 * populateFolders must run first: it sets spinner and folderPaths, which showRenameDialog uses to
 * split the selected path into a storage root and an editable name. A rename only rewrites the
 * adapter entry; nothing here saves it or creates the folder.
 */
package app.download;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import app.media.Analytics;
import app.media.AppPrefs;

import com.drasavik.videocutter.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SaveFolderDialog {

    public Spinner spinner;
    /**
     * Storage roots in the order found, with primary storage last. Each populateFolders call
     * appends, so entries repeat if it runs twice.
     */
    public List<String> folderPaths = new ArrayList<>();

    public void populateFolders(final Activity activity, Spinner spinner) {
        this.spinner = spinner;
        // Must be non-null, because contains is called on it below.
        String folder = AppPrefs.saveFolder;

        boolean folderAdded = false;
        List<String> folders = new ArrayList<>();

        File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
        List<String> roots;
        // Removable roots are looked for when several app dirs exist, or when the single one is
        // mounted and primary storage is not emulated.
        if (dirs.length != 0 && (dirs.length != 1 || dirs[0] != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dirs[0]))
                && !Environment.isExternalStorageEmulated())) {
            roots = new ArrayList<>();
            // A lone non-emulated volume is the only root; with several dirs the loop below skips
            // index 0.
            if (dirs.length == 1) {
                roots.add(StorageUtils.getRootPath(dirs[0]));
            }
            // the first entry is the primary storage, the rest are removable volumes
            for (int i = 1; i < dirs.length; i++) {
                File dir = dirs[i];
                if (dir != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dir))) {
                    roots.add(StorageUtils.getRootPath(dirs[i]));
                }
            }
            if (roots.isEmpty()) {
                roots = null;
            }
        } else {
            roots = null;
        }

        boolean result;
        if (TimeFormatter.isNotEmpty(roots)) {
            // Write permission (request code 3) is requested only when removable roots exist.
            result = AppUtils.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
        } else {
            result = false;
        }

        if(result){

            for (String dir : roots) {
                folderPaths.add(dir);

                // This is a substring test, not a prefix test. A saved "/storage/AB12/Movies"
                // matches root "/storage/AB12", so the probe is skipped and the saved folder is
                // shown instead of a default.
                if (folder.contains(dir)) {
                    folderAdded = true;
                } else {
                    File root = new File(dir);

                    // probe write access with a temporary file
                    boolean canWrite = false;
                    if (root.exists() && root.isDirectory()) {
                        File testFile;
                        int i = 0;
                        // Picks the first unused name, trying suffixes 1, 2, 3 and so on.
                        do { testFile = new File(root, "dummydumfile" + ++i); }
                        while (testFile.exists());

                        boolean fileExisted = testFile.exists();

                        try {
                            // Opening in append mode creates the empty file; if it cannot be
                            // created, the root counts as not writable.
                            FileOutputStream s = new FileOutputStream(testFile, true);
                            try {
                                s.close();
                            } catch (IOException ignored) {}

                            canWrite = testFile.canWrite();
                            if(!fileExisted){ testFile.delete(); }
                        } catch (FileNotFoundException e) {
                            canWrite = false;
                        }
                    }

                    // Only a writable root gets an SD-Downloads entry; the outcome is logged as an
                    // analytics event either way.
                    if(canWrite){
                        Analytics.instance.tracker.logEvent("write_sd_yes", null);
                        folders.add(dir + "/SD-Downloads");
                    }else Analytics.instance.tracker.logEvent("write_sd_no", null);
                }
            }
        }

        String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        folderPaths.add(externalStorageDirectory);

        // A saved folder already matched on a removable root still leaves the primary default
        // added. Example: saved "/storage/emulated/0/Movies" with no removable roots gives [saved]
        // only, while an unmatched saved folder gives just the defaults.
        if ((folderAdded == false)
                && folder.contains(externalStorageDirectory)) {
            folderAdded = true;
        } else {
            folders.add(externalStorageDirectory + "/Getto");
        }

        if (folderAdded) {
            // Index 0 is the spinner's initial selection.
            folders.add(0, folder);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, folders);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    /**
     * Opens nothing when no stored root followed by "/" occurs in the selected path. Example:
     * "/storage/emulated/0/Movies/Clips" with root "/storage/emulated/0" gives sdLength 20,
     * rootPath "/storage/emulated/0/" and the editable name "Movies/Clips".
     */
    public void showRenameDialog(final Activity activity) {
        final Dialog feedbackDialog = new Dialog(activity, R.style.RateDialogStyle);
        feedbackDialog.setContentView(R.layout.feedback);
        ((TextView) feedbackDialog.findViewById(R.id.title)).setText("Save folder name");
        final EditText feedback = feedbackDialog.findViewById(R.id.feedback);
        Button positiveBtn = feedbackDialog.findViewById(R.id.submit);

        positiveBtn.setText(R.string.action_ok);
        feedbackDialog.findViewById(R.id.cancel).setOnClickListener(new DismissClickListener(feedbackDialog));

        final int selectedPos = spinner.getSelectedItemPosition();
        // Assumes the adapter is non-empty, so that an item is selected.
        String saveFolderPath = ((String) spinner.getSelectedItem());
        String rootSd = null;
        for(int i =0;i<folderPaths.size(); i++){
            // The first matching root in folderPaths order wins.
            if(saveFolderPath.contains(folderPaths.get(i)+"/")) {
                rootSd = folderPaths.get(i)+"/";
                break;
            }
        }

        if(TextUtils.isEmpty(rootSd)) return;

        final int sdLength = saveFolderPath.indexOf(rootSd)+rootSd.length();

        if(sdLength > 0){
            feedbackDialog.show();
            final String folder_name = saveFolderPath.substring(sdLength);
            final String rootPath = saveFolderPath.substring(0, sdLength);

            feedback.setText(folder_name);
            positiveBtn.setOnClickListener((v) -> {
                // Blank text leaves the dialog open. Otherwise the adapter is rebuilt with only
                // the selected entry replaced, and that position is reselected.
                if(!TextUtils.isEmpty(feedback.getText())) {
                    String saveFolder = rootPath + feedback.getText().toString();

                    SpinnerAdapter adapter = spinner.getAdapter();
                    List<String> values = new ArrayList<>(adapter.getCount());
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (i == selectedPos) {
                            values.add(saveFolder);
                        } else {
                            values.add((String) adapter.getItem(i));
                        }
                    }
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, values);
                    spinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

                    spinner.setAdapter(spinnerAdapter);
                    spinner.setSelection(selectedPos);

                    feedbackDialog.dismiss();
                }
            });
        }
    }
}
