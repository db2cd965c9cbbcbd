/*
 * Robolectric tests for the settings screen, the hidden developer settings, moving download data
 * out to another app, and importing a legacy export. Tests start LinkActivity past the intro by
 * storing its preference, and follow screen changes by building each next activity from the intent
 * the previous one launched. Download rows are written straight into the app's entry table.
 * Exported and legacy JSON files sit in the external storage root held in ext. One test runs a
 * real ffmpeg process to make a short MP4 and serves it from a local server, so that a download
 * finishes in a renamed folder.
 */
package com.drasavik.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.download.AppServices;
import app.download.AppUtils;
import app.media.AppPrefs;

/** Jobs 19-22: settings screen, developer settings, migration out and migration in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * A link that has a host handler until show_youtube is turned on.
     */
    private static final String YT = "https://www.youtube.com/watch?v=abc";
    /**
     * External storage root; the default download folder is ext + "/Getto".
     */
    private final String ext = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.cleanup();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the launcher past the intro (its "shown" preference, as the intro's skip leaves it). */
    private static ActivityController<LinkActivity> home() throws Exception {
        // Stored before setup, so that onCreate reads it and skips the intro.
        prefs().edit().putBoolean("on_boarding_shown", true).commit();
        ActivityController<LinkActivity> c = Robolectric.buildActivity(LinkActivity.class).setup();
        TestSupport.idle(200);
        return c;
    }

    private static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> type) {
        // Takes the next started intent, checks that it targets the expected class, and builds
        // that activity from it so its extras arrive as they would in the app.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void addRow(String state, String file) {
        // Inserts a raw row into the entry table with a fixed title and URL; the caller gives the
        // state and file path, and a null path is stored as SQL NULL.
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("title", "clip");
        v.put("url", "http://127.0.0.1/v.mp4");
        v.put("state", state);
        v.put("filePath", file);
        AppServices.taskDatabase.getWritableDatabase().insert("entry", null, v);
    }

    @Test
    public void job19_settingsScreen() throws Exception {
        LinkActivity home = home().get();
        home.findViewById(R.id.settings).performClick();
        ActivityController<SettingsViewActivity> c = Robolectric.buildActivity(SettingsViewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        SettingsViewActivity settings = c.get();

        settings.findViewById(R.id.rate_us).performClick();
        // Rate us opens a market link for this app's package.
        assertEquals("market://details?id=com.drasavik.videocutter",
                shadowOf(settings).getNextStartedActivity().getDataString());

        settings.findViewById(R.id.privacy_policy).performClick();
        PrivacyActivity privacy = open(settings, PrivacyActivity.class);
        assertTrue(privacy.policyText.getText().length() > 0);

        Spinner spinner = settings.findViewById(R.id.location_spinner);
        // The spinner starts on the default folder under external storage.
        assertEquals(ext + "/Getto", spinner.getSelectedItem());
        settings.findViewById(R.id.edit_location).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename dialog's field, whose id is feedback, starts with the current folder name;
        // submitting "Clips" moves the selection to ext + "/Clips".
        EditText name = rename.findViewById(R.id.feedback);
        assertEquals("Getto", name.getText().toString());
        name.setText("Clips");
        rename.findViewById(R.id.submit).performClick();
        assertEquals(ext + "/Clips", spinner.getSelectedItem());

        CheckBox sync = settings.findViewById(R.id.sync_checkbox);
        // Gallery sync starts on, and the click turns it off; the later scan check depends on
        // that.
        assertTrue(sync.isChecked());
        sync.performClick();
        // The screen is closed so that a fresh one reads the stored choices back at the end.
        c.pause().stop().destroy();

        // The download code reads both back: the output folder and the gallery scan.
        // A download then finishes there (the download creates the renamed folder).
        SelfApplication.enabled = true; // ffmpeg runs behind the package-name check
        // A one-second 64x48 test clip is made by the ffmpeg command-line tool, which has to be on
        // the PATH; the process must exit with 0.
        File src = File.createTempFile("settings", ".mp4");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48",
                "-pix_fmt", "yuv420p", src.getPath()).start().waitFor());
        byte[] body = Files.readAllBytes(src.toPath());
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.http.createContext("/v.mp4", ex -> { // a range answer: ffmpeg's -reconnect_at_eof reads a 200 again and again
                // Content-Range covers the whole body, bytes 0 to n-1 of n, sent with status 206.
                ex.getResponseHeaders().add("Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length);
                ex.sendResponseHeaders(206, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            app.media.DownloadRequest request = new app.media.DownloadRequest(server.url("/v.mp4"));
            request.title = "clip.mp4";
            // The request is stored as a row, and its id reaches the service as the _id extra.
            int id = (int) AppServices.taskDatabase.insert(new com.video.common.DBModel(request));
            // The service's work method is called directly, on a service built through
            // Robolectric.
            Robolectric.buildService(com.video.common.DownloadService.class).create().get().onHandleWork(new Intent().putExtra("_id", id));
            // Polls the row for up to 30 seconds until it reports finished.
            assertTrue(TestSupport.idleUntil(30000, () -> AppServices.taskDatabase.getById(id).isFinished()));
            // The file lands in the renamed folder under the request's title.
            assertTrue(new File(ext + "/Clips/clip.mp4").length() > 0);
        }
        src.delete();
        // With sync off, scanning the file sends no media-scanner broadcast.
        AppUtils.scanMediaFile(ext + "/Clips/clip.mp4");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .noneMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
        // A fresh settings screen reads both stored choices back.
        SettingsViewActivity again = Robolectric.buildActivity(SettingsViewActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.sync_checkbox)).isChecked());
        assertEquals(ext + "/Clips", ((Spinner) again.findViewById(R.id.location_spinner)).getSelectedItem());
    }

    /** A removable root asks for permission 3 first; the grant refills the spinner with its SD folder. */
    @Test
    public void job19_removableRootAfterPermission3() throws Exception {
        // Non-emulated storage, with the app's first external files dir mounted, is treated as a
        // removable volume.
        ShadowEnvironment.setIsExternalStorageEmulated(false);
        File volume = androidx.core.content.ContextCompat.getExternalFilesDirs(RuntimeEnvironment.getApplication(), null)[0];
        ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        SettingsViewActivity settings = Robolectric.buildActivity(SettingsViewActivity.class).setup().get();
        Spinner spinner = settings.findViewById(R.id.location_spinner);
        // Before permission only the saved folder is listed, and a permission request with code 3
        // is made.
        assertEquals(1, spinner.getCount());
        assertEquals(3, shadowOf(settings).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is given to the shadow application and then delivered through the callback by
        // hand.
        settings.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // folderPaths index 1 is the removable root that the grant adds.
        File root = new File(settings.locationPicker.folderPaths.get(1));
        assertEquals(ext + "/Getto", spinner.getItemAtPosition(0)); // the saved folder stays first
        assertEquals(root.getPath() + "/SD-Downloads", spinner.getItemAtPosition(1));
        // No files starting with dummydumfile are left in the root.
        assertEquals(0, root.listFiles((d, n) -> n.startsWith("dummydumfile")).length);
    }

    @Test
    public void job20_developerSettings() throws Exception {
        // The stored username is expected back as the preference's summary.
        prefs().edit().putString("username", "tester").commit();
        LinkActivity home = home().get();
        EggView egg = home.findViewById(R.id.egg);
        // Tapping the egg TAPS_NEEDED times opens a confirm dialog, and its positive button starts
        // the developer settings.
        for (int i = 0; i < EggView.TAPS_NEEDED; i++) egg.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        SettingsActivity dev = open(home, SettingsActivity.class);
        TestSupport.idle(100);

        // The preferences are reached through the ListView of the fragment placed in
        // android.R.id.content.
        ListView list = dev.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        EditTextPreference user = (EditTextPreference) findPref(list, "username");
        assertEquals("tester", user.getSummary());
        // Before the toggle, the YT link has a host handler.
        assertNotNull(app.download.MediaUtils.findHostHandler(YT));
        for (String key : new String[]{"show_youtube", "force_firebase", "help_button", "preview_loader"}) {
            // Clicking each row by its adapter index toggles the checkbox; the statics and the
            // stored value are checked afterwards.
            list.performItemClick(null, indexOf(list, key), 0);
            assertTrue(key, ((CheckBoxPreference) findPref(list, key)).isChecked());
        }
        assertTrue(SettingsActivity.showYoutube && SettingsActivity.forceFirebase && SettingsActivity.helpButton);
        assertTrue(prefs().getBoolean("preview_loader", false));
        // show_youtube turns off the known-host handlers the link parser uses.
        assertNull(app.download.MediaUtils.findHostHandler(YT));
    }

    private static int indexOf(ListView list, String key) {
        // Linear search over the adapter that skips items that are not a Preference; if no item
        // has the key, the test fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static android.preference.Preference findPref(ListView list, String key) {
        return (android.preference.Preference) list.getAdapter().getItem(indexOf(list, key));
    }

    @Test
    public void job21_migrationOutMove() throws Exception {
        // Two finished rows, one with no file path and one whose path does not exist; only the
        // first is expected in the export.
        addRow("FINISHED", null);
        addRow("FINISHED", "/gone/old.mp4"); // a finished row whose file is gone is not exported
        // The reset carries migrate_url and migrate_force, so starting the home screen shows a
        // migration dialog.
        TestSupport.reset("{\"migrate_url\":\"com.new.cutter\",\"migrate_force\":true}");
        LinkActivity home = home().get();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        // The forced dialog stays open on back.
        assertTrue(dialog.isShowing());

        // Accepting writes the table and preferences as JSON files, named after the package
        // without dots, into ext; it then shows a toast, opens the store page for the new package
        // and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        String table = new String(Files.readAllBytes(new File(ext, "comdrasavikvideocutter.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(table, table.contains("\"state\":\"FINISHED\"") && !table.contains("gone"));
        String prefsJson = new String(Files.readAllBytes(new File(ext, "comdrasavikvideocutter_prefs.json").toPath()), StandardCharsets.UTF_8);
        // The only preference exported is yOptOut, as false.
        assertEquals("{\"yOptOut\":false}", prefsJson);
        assertEquals("Your data is saved", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        // The store link names the new package and carries a referrer parameter.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.new.cutter&referrer="));
        assertTrue(home.isFinishing());
    }

    @Test
    public void job21_migrationOutCancel() throws Exception {
        TestSupport.reset("{\"migrate_url\":\"com.new.cutter\",\"migrate_force\":true}");
        LinkActivity forced = home().get();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(100);
        assertTrue(forced.isFinishing());
        assertNull(shadowOf(forced).getNextStartedActivity());

        // Not forced: Cancel leaves the app open; without migrate_url no dialog shows.
        TestSupport.reset("{\"migrate_url\":\"com.new.cutter\"}");
        LinkActivity free = home().get();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(100);
        assertFalse(free.isFinishing());
        // ShadowDialog is reset so the last check sees only dialogs from the third start.
        ShadowDialog.reset();
        TestSupport.reset("{}");
        home();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void job22_migrationIn() throws Exception {
        File legacy = new File(ext, "comvideolinkcutter.json");
        // The legacy file holds three rows, the last with an empty state, and two rows are
        // expected in the table after import.
        Files.write(legacy.toPath(), ("[{\"title\":\"a\",\"url\":\"http://x/a.mp4\",\"state\":\"FINISHED\",\"duration\":5},"
                + "{\"title\":\"b\",\"url\":\"http://x/b.mp4\",\"state\":\"PENDING\"},"
                + "{\"title\":\"c\",\"url\":\"http://x/c.mp4\",\"state\":\"\"}]").getBytes(StandardCharsets.UTF_8));
        LinkActivity home = home().get();
        View ready = home.findViewById(R.id.ready_icon);
        // Start asks for read permission with request code 963 and leaves the ready icon hidden.
        assertEquals(963, shadowOf(home).getLastRequestedPermission().requestCode);
        assertTrue(legacy.exists() && ready.getVisibility() != View.VISIBLE);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivering the grant lets the import run, after which the ready icon shows.
        home.onRequestPermissionsResult(963, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TestSupport.idleUntil(15000, () -> ready.getVisibility() == View.VISIBLE));
        assertEquals(2, DatabaseUtils.queryNumEntries(AppServices.taskDatabase.getReadableDatabase(), "entry"));
        // The legacy file is deleted, and migrated is set both in AppPrefs and in the stored
        // preferences.
        assertFalse(legacy.exists());
        assertTrue(AppPrefs.migrated && prefs().getBoolean("migrated", false));
    }
}
