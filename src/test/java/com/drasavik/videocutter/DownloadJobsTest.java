/*
 * Robolectric tests that drive the editor, its download and cut button, both download engines, the
 * DownloadManager tracker and the toolbar indicator against a local HTTP server serving short
 * clips made by ffmpeg. setUp builds the clips in a temp directory, serves them with Range
 * support, and adds one endpoint that stalls mid-file so a running download can be cancelled. The
 * helpers start LinkActivity, open the editor on server paths, read the newest task row and poll
 * until a row finishes or fails. Tests that need config flags such as new_service or
 * download_manager call TestSupport.reset again with them, and ffprobe checks the length of each
 * output file.
 */
package com.drasavik.videocutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.video.common.DBModel;
import com.video.common.DService;
import com.video.common.IndicatorView;
import com.video.common.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.download.AppServices;
import app.download.DownloadItem;
import app.download.DownloadTracker;
import app.download.VideoInfo;
import app.media.AppPrefs;
import app.media.DownloadRequest;
import app.media.LinkFetchFragment;

/** Jobs 12-15: editor, download / cut button, download engine, toolbar indicator. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Local HTTP server from TestSupport; tests build their URLs with server.url and tearDown
     * closes it.
     */
    private TestSupport.Server server;
    /**
     * Temp directory that holds the generated clips; tearDown deletes its files and then the
     * directory.
     */
    private File dir;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the server's handler thread polls it while the test thread sets it;
     * /slow.mp4 keeps its connection open until it turns true.
     */
    private volatile boolean release;
    /**
     * Set on the handler thread when the client first asks for /slow.mp4, so the cancel test knows
     * ffmpeg is already reading before it cancels.
     */
    private volatile boolean slowAsked;

    @Before
    public void setUp() throws Exception {
        // Starts every test from an empty flag set; tests that need flags reset again with their
        // own JSON.
        TestSupport.reset("{}");
        AppPrefs.setOnBoardingShown();
        dir = Files.createTempDirectory("dj").toFile();
        server = new TestSupport.Server();
        // The two lengths are checked later: a full download of a.mp4 gives 4 s, b.mp4 gives 3 s,
        // and a cut of a.mp4 from 1 s to 3 s gives 2 s.
        serve("/a.mp4", video("a.mp4", 4));
        serve("/b.mp4", video("b.mp4", 3));
        // Reads back the bytes that video() wrote, so the stalling handler can send the start of a
        // real mp4.
        byte[] body = Files.readAllBytes(new File(dir, "a.mp4").toPath());
        // Declares the whole file's length but writes only its first 100 bytes, then holds the
        // response open, so the client keeps waiting for the rest until release is set.
        server.http.createContext("/slow.mp4", ex -> { // answers half the file, then stalls
            slowAsked = true;
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body, 0, 100);
                os.flush();
                while (!release) Thread.sleep(50);
            } catch (Exception ignored) {
            }
        });
        // Gives external storage a known amount of free space; the download-button test clears it
        // to get the no-space dialog and registers it again afterwards.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() throws Exception {
        // Set before closing so a handler still held in the /slow.mp4 loop returns.
        release = true;
        server.close();
        TestSupport.cleanup();
        if (dir != null) {
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }

    /** Serves bytes with Range support (ffmpeg's -reconnect_at_eof re-asks from the end, answered 416). */
    private void serve(String path, byte[] body) {
        // Any Range header yields a 206 from its start offset to the end of the body; no header
        // yields a plain 200 with the whole body.
        server.http.createContext(path, ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Takes only the start offset: "bytes=500-" and "bytes=500-999" both give 500, since
            // the end is ignored and the rest of the file is always sent.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            ex.getResponseHeaders().add("Accept-Ranges", "bytes");
            // An offset at or past the end gets 416 with no body (length -1), which is what an
            // end-of-file reconnect receives.
            if (from >= body.length) {
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            // With a 45000-byte body and offset 500 this header reads "bytes 500-44999/45000" and
            // 44500 bytes follow.
            if (range != null) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body, from, body.length - from);
            }
        });
    }

    private byte[] video(String name, int seconds) throws Exception {
        File f = new File(dir, name);
        // Synthesises a test-pattern video with a sine audio track, cut to the shorter input, with
        // a keyframe every 5 frames; inheritIO sends any ffmpeg error to the test output.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=64x48", "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-shortest", "-g", "5", "-pix_fmt", "yuv420p", f.getPath()).inheritIO().start();
        // A non-zero exit, for instance when ffmpeg is not installed, fails the test here instead
        // of serving a broken file.
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(f.toPath());
    }

    private static double seconds(String file) throws Exception {
        // Prints only the container duration as a bare number, such as "4.000000", which is then
        // parsed as a double.
        Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file).start();
        // Reads all of stdout before waitFor so the process cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return Double.parseDouble(out);
    }

    private LinkActivity start() throws Exception {
        SelfApplication.enabled = true; // the package-name check guards preview and ffmpeg
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class).setup().get();
        TestSupport.idle(300);
        return activity;
    }

    /**
     * Builds a VideoInfo with one DownloadItem per server path, opens it in the editor, and
     * returns the editor fragment once its controls hold a video URL.
     */
    private LinkFetchFragment openEditor(LinkActivity activity, String... paths) throws Exception {
        List<DownloadItem> items = new ArrayList<>();
        for (String path : paths) {
            DownloadItem item = new DownloadItem(server.url(path));
            // Fixed size; it comes back as the leading 45000 in the stored videoData that the
            // download test checks.
            item.size = 45000;
            items.add(item);
        }
        VideoInfo info = new VideoInfo(items, "https://example.com/page");
        info.setFileName("clip");
        activity.openEditor(info, false);
        // One-element array because the polling lambda can only capture effectively final locals;
        // if several editors exist, the last one found is kept.
        LinkFetchFragment[] f = new LinkFetchFragment[1];
        assertTrue(TestSupport.idleUntil(15000, () -> {
            for (Fragment fr : activity.getSupportFragmentManager().getFragments())
                if (fr instanceof LinkFetchFragment) f[0] = (LinkFetchFragment) fr;
            return f[0] != null && f[0].controls != null && f[0].controls.videoUrl != null;
        }));
        return f[0];
    }

    private static int lastRow() {
        // The highest _id in the entry table is the newest task row; -1 only when the cursor has
        // no row at all.
        try (Cursor c = AppServices.taskDatabase.getReadableDatabase().rawQuery("select max(_id) from entry", null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /**
     * Polls for up to 30 s until the row is finished or failed, then reads it again; a row that
     * never settles fails with the message "row N".
     */
    private static DBModel waitDone(int id) throws Exception {
        assertTrue("row " + id, TestSupport.idleUntil(30000, () -> {
            DBModel m = AppServices.taskDatabase.getById(id);
            return m != null && (m.isFinished() || m.isFailed());
        }));
        return AppServices.taskDatabase.getById(id);
    }

    @Test
    public void editorShowsFormatsPreviewTrimmerAndSendData() throws Exception {
        // Both the flag and the installed helper package are set before start() so the activity
        // already sees them when it is created.
        SettingsActivity.helpButton = true;
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.example.helper";
        shadowOf(app.getPackageManager()).installPackage(helper);
        LinkActivity activity = start();
        // developer "Send Data" button (shown for 2 s of the looper's clock, which the waits below
        // advance: on a slow machine it can be gone before the editor is ready, so it is caught when added)
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Array cell so the anonymous listener can store the button; any Button added to the
        // content view is captured, and the last one wins.
        Button[] send = new Button[1];
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof Button) send[0] = (Button) child;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        LinkFetchFragment f = openEditor(activity, "/a.mp4", "/b.mp4");
        // the editor's item keeps its formats' labels through a parcel (saved state)
        f.parsedVideo.videos.get(0).label = "720p";
        // Round-trips the item through a parcel; the read position has to be reset to 0 after
        // writing, otherwise the read would start past the data.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(f.parsedVideo, 0);
        parcel.setDataPosition(0);
        assertEquals("720p", parcel.<VideoInfo>readParcelable(VideoInfo.class.getClassLoader()).videos.get(0).label);
        parcel.recycle();
        assertNotNull(send[0]);
        send[0].performClick();
        // Started through the application context, which is also why the new-task flag is checked.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.videolink.cutter.view", sent.getAction());
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Two formats give two adapter rows and two indicator dots.
        assertEquals(2, f.adapter.getItemCount());
        PageIndicator dots = f.getView().findViewById(R.id.pager_indicator);
        assertEquals(2, dots.getChildCount());
        // The preview first plays the first format, a.mp4.
        assertTrue(TestSupport.idleUntil(15000, () -> f.player.previewSource != null
                && server.url("/a.mp4").equals(f.player.previewSource.url)));
        // next button: the second format is centred, selected and previewed
        dots.performClick();
        assertTrue(TestSupport.idleUntil(15000, () -> f.selectedIndex == 1 && f.player.previewSource != null
                && server.url("/b.mp4").equals(f.player.previewSource.url)));
        // trimmer: help dialog the first time only, the range goes to the preview
        f.controls.modeButton.performClick();
        // The first mode click shows the help dialog; after got_it, two more clicks switch the
        // mode off and on again, and the latest dialog is still the dismissed one, so nothing new
        // appears.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.got_it).performClick();
        f.controls.modeButton.performClick();
        f.controls.modeButton.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Ranges are in microseconds: 1_000_000 to 2_000_000 is 1 s to 2 s, so the stored range
        // length is 1_000_000.
        f.controls.indicator.rangeListener.onRangeChanged(1_000_000L, 2_000_000L);
        assertEquals(1_000_000L, f.controls.rangeLength);
        assertTrue(TestSupport.idleUntil(10000, () -> f.player.previewSource != null && f.player.previewSource.start == 1_000_000L));
        // a single tap inside the range moves the indicator and seeks the format's player there
        IndicatorView bar = f.controls.indicator;
        // Touches the middle of the track horizontally and the middle of the bar vertically.
        float x = bar.trackStart + bar.trackWidth / 2, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart form a single tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // duration is in microseconds, so dividing by 2000 gives half of it in ms; for example,
        // 3_000_000 µs gives 1500 ms, and the player has to land within 1 ms of that.
        long half = bar.duration / 2000; // ms
        assertTrue(TestSupport.idleUntil(5000, () -> Math.abs(f.controls.player.getCurrentPosition() - half) <= 1));
        // save a frame of the row as a photo
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The write permission is granted just before, so saving the frame does not stop at a
        // permission request.
        f.linksList.getChildAt(0).findViewById(R.id.frame_cut).performClick();
        // Done once the downloader's output directory holds any file.
        assertTrue(TestSupport.idleUntil(15000, () -> new File(AppServices.downloader.outputDir).list().length > 0));
    }

    @Test
    public void downloadButtonAsksPermissionChecksWifiAndSpaceThenDownloadService() throws Exception {
        LinkActivity activity = start();
        LinkFetchFragment f = openEditor(activity, "/a.mp4");
        f.actionButton.performClick();
        // The first click only asks for storage permission; the grant is then delivered by calling
        // the result callback directly.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no storage stats registered, no free space is known, so the granted request ends in
        // the refusal dialog instead of a download.
        ShadowStatFs.reset(); // no free space known: refused with a dialog
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle(300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Snapshot of the newest row id, so the checks below can tell whether a new row was
        // written.
        int before = lastRow();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // no Wi-Fi and no network: the dialog's Cancel starts nothing
        SelfApplication.instance.wifiMonitor.handleIntent(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the default active network so it can be restored later as the mobile connection.
        android.net.NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        f.actionButton.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // In this dialog the negative button is Cancel, and no row may appear.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(300);
        assertEquals(before, lastRow());
        // mobile data: the dialog's Download button starts it
        shadowOf(cm).setActiveNetworkInfo(mobile);
        f.actionButton.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(TestSupport.idleUntil(15000, () -> lastRow() > before));
        int row = lastRow();
        DBModel model = AppServices.taskDatabase.getById(row);
        // The stored item fields joined by "lumo-google", beginning with the 45000 size set in
        // openEditor.
        assertEquals("45000lumo-google-1lumo-googleNonelumo-googlenull", model.videoData);
        // No range was chosen, so the row has no cut parameters.
        assertEquals("", model.params);
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(TestSupport.idleUntil(10000, () -> js.getPendingJob(101) != null)); // enqueued after the row is written
        assertEquals(DownloadService.class.getName(), js.getPendingJob(101).getService().getClassName());
        // Robolectric runs no jobs: hand the enqueued work to the service as JobScheduler would
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // The row id goes in the "_id" extra, as in the job the app enqueued.
        service.onHandleWork(new Intent(app, DownloadService.class).putExtra("_id", row));
        DBModel done = waitDone(row);
        assertTrue(done.isFinished());
        // The whole 4 s clip, within 0.3 s.
        assertEquals(4.0, seconds(done.file), 0.3);
        // The finish toast's text is the output file path.
        assertTrue(TestSupport.idleUntil(10000, () -> done.file.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void dserviceCutsRangeCancelsAndFailedRowDoesNotStopQueue() throws Exception {
        // The new_service flag sends downloads through DService instead of the job service.
        TestSupport.reset("{\"new_service\": true}");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LinkActivity activity = start();
        LinkFetchFragment f = openEditor(activity, "/a.mp4");
        // Trim mode on, then a 1 s to 3 s range, so the cut should last about 2 s.
        f.controls.modeButton.performClick();
        f.controls.indicator.rangeListener.onRangeChanged(1_000_000L, 3_000_000L);
        f.actionButton.performClick();
        // the app started DService on launch (no id), then for the cut (its row id): one service gets both
        Intent onLaunch = shadowOf(app).getNextStartedService();
        assertEquals(DService.class.getName(), onLaunch.getComponent().getClassName());
        // Flags 0 and start ids that rise with each command (1, 2, 3, 4) across the test.
        ServiceController<DService> service = Robolectric.buildService(DService.class, onLaunch).create().startCommand(0, 1);
        assertTrue(TestSupport.idleUntil(15000, () -> shadowOf(app).peekNextStartedService() != null));
        Intent started = shadowOf(app).getNextStartedService();
        // The cut's row id comes in "db_id"; -1 would mean the extra is missing.
        int cut = started.getIntExtra("db_id", -1);
        service.withIntent(started).startCommand(0, 2);
        DBModel done = waitDone(cut);
        assertTrue(done.isFinished());
        assertEquals(2.0, seconds(done.file), 0.4);
        // a bad URL fails, the stalled one is cancelled, the next still runs
        for (String path : new String[]{"/missing.mp4", "/slow.mp4", "/b.mp4"}) {
            DownloadRequest r = new DownloadRequest(server.url(path));
            r.title = path.substring(1);
            DService.enqueueDownload(activity, -1, r); // the row is written on a background thread first
            assertTrue(TestSupport.idleUntil(15000, () -> shadowOf(app).peekNextStartedService() != null));
            // Each request is handed to the same service before the next is enqueued, so the rows
            // are written in order.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        }
        // Relies on that order: the three rows directly follow the cut's row.
        int bad = cut + 1, slow = cut + 2, next = cut + 3;
        // No handler serves /missing.mp4, so its row has to end as failed.
        assertTrue(waitDone(bad).isFailed());
        // cancel only once ffmpeg is reading (a cancel before FFmpeg.execute starts it is lost)
        assertTrue(TestSupport.idleUntil(30000, () -> slowAsked && AppServices.downloader.sessionId == slow));
        // The cancel broadcast names the stalled row by its db_id.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("cancel.download.action").putExtra("db_id", slow));
        assertTrue(waitDone(slow).isFailed());
        // Lets the held handler return so the connection closes before the next row is checked.
        release = true;
        DBModel last = waitDone(next);
        assertTrue(last.isFinished());
        // b.mp4 in full, 3 s within 0.3 s.
        assertEquals(3.0, seconds(last.file), 0.3);
        // started again without an id (as on launch) while a row waits: it runs in the foreground
        DownloadRequest again = new DownloadRequest(server.url("/b.mp4"));
        again.title = "again";
        DService.enqueueDownload(activity, -1, again);
        assertTrue(TestSupport.idleUntil(15000, () -> shadowOf(app).peekNextStartedService() != null));
        int waiting = shadowOf(app).getNextStartedService().getIntExtra("db_id", -1);
        // Puts the waiting row's id in the service's "ids" set, so the restarted service finds it
        // still queued.
        app.getSharedPreferences("new_d_service", 0).edit().putStringSet("ids", Collections.singleton(String.valueOf(waiting))).commit();
        service.destroy();
        // Rebuilt with the launch intent, which has no id; with a queued row it should run in the
        // foreground.
        ServiceController<DService> resumed = Robolectric.buildService(DService.class, onLaunch).create().startCommand(0, 4);
        assertNotNull(shadowOf(resumed.get()).getLastForegroundNotification());
        assertTrue(waitDone(waiting).isFinished());
    }

    @Test
    public void downloadManagerTrackerEnqueuesPollsAndCompletes() throws Exception {
        TestSupport.reset("{\"download_manager\": true}");
        PackageInfo provider = new PackageInfo(); // present on devices, absent in Robolectric
        provider.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(provider);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LinkActivity activity = start();
        // The tracker exists only after start-up with the download_manager flag; the test waits
        // before using it.
        assertTrue(TestSupport.idleUntil(10000, () -> DownloadTracker.instance != null));
        LinkFetchFragment f = openEditor(activity, "/a.mp4");
        f.actionButton.performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one system download request is expected for the single format.
        assertTrue(TestSupport.idleUntil(15000, () -> shadowOf(dm).getRequestCount() == 1));
        int row = lastRow();
        // The system download id is the only key in the tracker's map.
        long id = DownloadTracker.instance.downloadIdMap.keySet().iterator().next();
        // kept for a restart of the app
        assertEquals(row, app.getSharedPreferences("dload_state", 0).getInt(String.valueOf(id), -1));
        // Sets the shadow request to 400 of 1000 bytes with success status, then sends the
        // completion broadcast carrying its id.
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest req = shadowOf(shadowOf(dm).getRequest(id));
        req.setTotalSize(1000);
        req.setBytesSoFar(400);
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        DBModel done = waitDone(row);
        assertTrue(done.isFinished());
        // Once its last download completes, the tracker stops polling.
        assertTrue(TestSupport.idleUntil(10000, () -> !DownloadTracker.instance.polling));
    }

    @Test
    public void toolbarIndicatorFollowsProgressThenFinishes() throws Exception {
        LinkActivity activity = start();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // A progress broadcast swaps the toolbar icon for the download icon and shows the bar at
        // 40.
        lbm.sendBroadcast(new Intent("splity.intent.action").putExtra("_progress", 40));
        TestSupport.idle(100);
        // Checks the very same drawable object, not an equal copy.
        assertSame(LinkActivity.getDownloadIcon(activity), LinkActivity.getReadyIcon(activity).getDrawable());
        assertEquals(View.VISIBLE, LinkActivity.getDownloadProgress(activity).getVisibility());
        assertEquals(40f, LinkActivity.getDownloadProgress(activity).progress, 0.01);
        // A broadcast carrying a file name ends the progress: the bar hides, the icon changes back
        // and a toast shows the path.
        lbm.sendBroadcast(new Intent("splity.intent.action").putExtra("_file_name", "/x/clip.mp4"));
        TestSupport.idle(100);
        assertEquals(View.GONE, LinkActivity.getDownloadProgress(activity).getVisibility());
        assertNotSame(LinkActivity.getDownloadIcon(activity), LinkActivity.getReadyIcon(activity).getDrawable());
        assertEquals("/x/clip.mp4", ShadowToast.getTextOfLatestToast());
    }
}
