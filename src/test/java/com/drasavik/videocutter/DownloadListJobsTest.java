/*
 * Robolectric tests that drive LinkActivity's downloads list, the watch screen, notification taps
 * and the rating prompt, using rows written straight into the task database. Before each test,
 * setUp resets TestSupport, grants storage permission, starts a local HTTP server, registers the
 * FileProvider and renders a real one-second clip with ffmpeg. tearDown then closes the server and
 * cleans up. The row and finished helpers seed the database; start builds the activity, and
 * openList presses the ready icon and waits for a filled adapter. rowView forces a layout so that
 * each row's views exist. Results are checked through database reads, the shadows' started intents
 * and the latest shown dialog.
 */
package com.drasavik.videocutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.download.AppRatingState;
import app.download.AppServices;
import app.media.AppPrefs;
import app.media.DownloadListFragment;
import app.media.WebViewFragment;
import com.video.common.DBModel;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

@RunWith(RobolectricTestRunner.class)
public class DownloadListJobsTest {
    /**
     * Local HTTP server; its url() addresses the page, media and site links stored in rows, and
     * route() decides which paths answer and with what body.
     */
    private TestSupport.Server server;
    private Application app;
    /**
     * A real MP4 made fresh for each test; the thumbnail, share, player and delete checks all work
     * on this file.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        // Starts every test from an empty JSON configuration; the rating test swaps in one with a
        // system_defined flag partway through.
        TestSupport.reset("{}");
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so every test starts with storage access already
        // in place.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new TestSupport.Server();
        // Android creates the manifest's providers at process start; Robolectric only on first use.
        Robolectric.setupContentProvider(androidx.core.content.FileProvider.class);
        // Placed under the app's external files directory; assertServes later reads it back
        // through the content URI the app hands out.
        video = new File(app.getExternalFilesDir(null), "clip.mp4");
        // Needs ffmpeg on the PATH: lavfi's testsrc gives 1 second at 5 fps, which is 5 frames of
        // 64x48. -y overwrites a clip left from a previous run, and stderr is merged into stdout.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=64x48:rate=5", "-pix_fmt", "yuv420p", video.getPath())
                .redirectErrorStream(true).start();
        // A non-zero exit means no usable clip, so setUp fails here rather than later in a
        // confusing UI assertion.
        assertEquals(0, p.waitFor());
    }

    @After
    public void tearDown() throws Exception {
        // The server is closed before TestSupport cleanup.
        server.close();
        TestSupport.cleanup();
    }

    /**
     * Pairs each column name with the value at the same index, so the two arrays must stay
     * aligned. params is always empty and duration always 2700; the result is the new row id,
     * which callers cast to int for getById.
     */
    private long row(String title, String host, String file, String url, String state, String videoData) {
        ContentValues v = new ContentValues();
        String[] names = {"title", "hostUrl", "filePath", "url", "state", "videoData", "params"};
        String[] values = {title, host, file, url, state, videoData, ""};
        for (int i = 0; i < names.length; i++) v.put(names[i], values[i]);
        v.put("duration", 2700);
        return AppServices.taskDatabase.getWritableDatabase().insert("entry", null, v);
    }

    /**
     * A FINISHED row pointing at the generated clip, with a host link so the list has something to
     * show.
     */
    private long finished() {
        return row("clip", "https://example.com/v", video.getPath(), "u", "FINISHED", null);
    }

    /**
     * Uses a plain launch intent when none is given; setup() runs create through resume, then the
     * main looper idles for 300 ms.
     */
    private ActivityController<LinkActivity> start(Intent intent) throws Exception {
        ActivityController<LinkActivity> c = Robolectric.buildActivity(LinkActivity.class,
                intent != null ? intent : new Intent(app, LinkActivity.class)).setup();
        TestSupport.idle(300);
        return c;
    }

    /**
     * The ready icon opens the list. The wait needs at least one item, so the caller must have
     * seeded at least one row that the list keeps, or the assertion fails after 15 seconds.
     */
    private DownloadListFragment openList(LinkActivity a) throws Exception {
        LinkActivity.getReadyIcon(a).performClick();
        assertTrue(TestSupport.idleUntil(15000, () -> LinkActivity.getDownloadFragment(a) != null
                && LinkActivity.getDownloadFragment(a).adapter != null && count(LinkActivity.getDownloadFragment(a)) > 0));
        TestSupport.idle(200);
        return LinkActivity.getDownloadFragment(a);
    }

    private static View rowView(DownloadListFragment f, int pos) {
        RecyclerView rv = f.recyclerView; // tall enough that every row is bound
        // Measures and lays out at exactly 480x4000 so every position is bound.
        // findViewHolderForAdapterPosition returns null for an unbound row, which would throw at
        // .itemView.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static int count(DownloadListFragment f) {
        return f.recyclerView.getAdapter().getItemCount();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns only a showing AlertDialog and null otherwise, so polling loops can wait on it;
     * whether getListView is null tells a list dialog from a message dialog.
     */
    private static AlertDialog latest() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Reads the URI handed to another app as that app would, and compares it with the file. */
    private void assertServes(File file, Uri uri) throws Exception {
        // Try-with-resources closes the provider stream even when the byte comparison fails.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    /**
     * Yields null once the row has been deleted, which lets the tests poll for removal as well as
     * for state changes.
     */
    private static String state(long id) {
        DBModel m = AppServices.taskDatabase.getById((int) id);
        return m == null ? null : m.state;
    }

    /** Job 16: newest first, a gone file's row removed, thumbnail, live progress, share / cancel / delete / website. */
    @Test
    public void downloadsListFromReadyIcon() throws Exception {
        // Robolectric's MediaMetadataRetriever only knows the frames it is given
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_DURATION};
        // keys[i] is paired with the value at index i: width 64, height 48, duration 1000 ms.
        for (int i = 0; i < 3; i++) ShadowMediaMetadataRetriever.addMetadata(video.getPath(), keys[i], new String[]{"64", "48", "1000"}[i]);
        // The frame sits at 500000 µs, the middle of the one-second clip; its 64 px width is what
        // the thumbnail check later expects.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The list shows rows newest first, so the four inserts end up as pending (0), failed (1)
        // and clip (2).
        row("clip", "https://www.example.com/v/1", video.getPath(), "u", "FINISHED", null);
        // The path has ".x" appended, so no file exists there; opening the list deletes this row,
        // which leaves a count of 3 from 4 rows.
        long gone = row("gone", "https://example.com/v/2", video.getPath() + ".x", "u", "FINISHED", null);
        row("failed", server.url("/site"), null, server.url("/dead.mp4"), "FAILED", null);
        long pending = row("pending", "", null, server.url("/thumb.mp4"), "PENDING", null);
        LinkActivity a = start(null).get();
        DownloadListFragment f = openList(a);

        assertEquals(3, count(f));
        assertNull(AppServices.taskDatabase.getById((int) gone));
        assertEquals("pending", text(rowView(f, 0), R.id.video_title));
        assertEquals("failed", text(rowView(f, 1), R.id.video_title));
        // A finished row is titled with its file name, clip.mp4, not the stored title "clip".
        assertEquals(video.getName(), text(rowView(f, 2), R.id.video_title));
        assertEquals("example.com", text(rowView(f, 2), R.id.go_website));
        assertEquals("00:03", text(rowView(f, 2), R.id.duration));
        ImageView thumb = rowView(f, 2).findViewById(R.id.video_thumb);
        assertTrue(TestSupport.idleUntil(15000, () -> thumb.getDrawable() instanceof BitmapDrawable));
        assertEquals(64, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // A progress broadcast for the pending row's id at 40 should make its bar determinate at
        // 40.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("splity.intent.action")
                .putExtra("_id", (int) pending).putExtra("_progress", 40));
        TestSupport.idle(200);
        android.widget.ProgressBar bar = rowView(f, 0).findViewById(R.id.download_prog);
        assertEquals(40, bar.getProgress());
        assertFalse(bar.isIndeterminate());

        // The same button acts by row state: share on a finished row, cancel on a pending one,
        // delete on a failed one.
        rowView(f, 2).findViewById(R.id.delete_row).performClick(); // share
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertServes(video, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A one-element array lets the anonymous receiver hand back the id it received.
        int[] cancelled = {-1};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                cancelled[0] = i.getIntExtra("db_id", -1);
            }
        }, new IntentFilter("cancel.download.action"));
        // Cancelling sends the row's database id and turns it into a failed row with a visible
        // retry button. The next click on the same button deletes it, so the count falls from 3 to
        // 2.
        rowView(f, 0).findViewById(R.id.delete_row).performClick(); // cancel
        TestSupport.idle(100);
        assertEquals(pending, cancelled[0]);
        assertEquals(View.VISIBLE, rowView(f, 0).findViewById(R.id.retry_but).getVisibility());
        rowView(f, 0).findViewById(R.id.delete_row).performClick(); // now failed: delete
        TestSupport.idle(100);
        assertNull(AppServices.taskDatabase.getById((int) pending));
        assertEquals(2, count(f));

        // After the delete, position 0 is the failed row, whose stored host is the server's /site;
        // the web fragment must receive exactly that as load_url.
        rowView(f, 0).findViewById(R.id.go_website).performClick();
        TestSupport.idle(300);
        WebViewFragment web = (WebViewFragment) a.getSupportFragmentManager().findFragmentByTag(WebViewFragment.CLASS_NAME);
        assertEquals(server.url("/site"), web.getArguments().getString("load_url"));
    }

    /** Job 16, retry of failed rows: a live URL downloads again; a dead one offers other qualities or the website. */
    @Test
    public void retryFailedRows() throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(video.toPath());
        // /page.html is the only route with HTML, and its video tag points at /new.mp4. Because
        // route returns the server, the calls chain.
        server.route("/ok.mp4", "video/mp4", bytes).route("/new.mp4", "video/mp4", bytes)
                .route("/page.html", "text/html", "<html><title>Clip</title><video src=\"" + server.url("/new.mp4") + "\"></video></html>");
        // The picker row's videoData joins the served file's byte length, fixed text and the page
        // URL.
        String key = bytes.length + "lumo-google-1lumo-google720plumo-google" + server.url("/page.html");
        SelfApplication.enabled = true; // the page parse stands behind the package-name check
        // Newest first gives live (0), picker (1) and site (2). /gone.mp4 and /dead.mp4 have no
        // route, so those links are dead.
        row("site", server.url("/site"), null, server.url("/gone.mp4"), "FAILED", null);
        long picker = row("picker", server.url("/page.html"), null, server.url("/dead.mp4"), "FAILED", key);
        long live = row("live", server.url("/page.html"), null, server.url("/ok.mp4"), "FAILED", null);
        LinkActivity a = start(null).get();
        DownloadListFragment f = openList(a);

        // The live row's /ok.mp4 answers, so the retry goes straight back to PENDING.
        rowView(f, 0).performClick();
        assertTrue(TestSupport.idleUntil(15000, () -> "PENDING".equals(state(live))));

        // The picker row's own link is dead, so the retry reads the page and offers a list dialog.
        // Picking its first item stores /new.mp4 as the row's url and sets PENDING.
        rowView(f, 1).performClick();
        assertTrue(TestSupport.idleUntil(15000, () -> latest() != null && latest().getListView() != null
                && latest().getListView().getCount() > 0));
        latest().getListView().performItemClick(null, 0, 0); // the quality picker's row
        assertTrue(TestSupport.idleUntil(10000, () -> "PENDING".equals(state(picker))));
        assertEquals(server.url("/new.mp4"), AppServices.taskDatabase.getById((int) picker).url);

        // The site row has a dead link and no videoData, so only a message dialog comes up; its
        // text is the host followed by " ?".
        rowView(f, 2).performClick();
        assertTrue(TestSupport.idleUntil(15000, () -> latest() != null && latest().getListView() == null));
        AlertDialog ask = latest(); // "open the website?"
        assertEquals(server.url("/site") + " ?", text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(300);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(WebViewFragment.CLASS_NAME));
    }

    /** Job 17: a finished row opens the watch screen; it plays, shares, rotates, deletes (row gone from the list). */
    @Test
    public void watchScreen() throws Exception {
        long id = finished();
        LinkActivity a = start(null).get();
        DownloadListFragment f = openList(a);
        rowView(f, 0).performClick();
        // Robolectric records the for-result start without launching it, so the watch activity is
        // built by hand from that recorded intent.
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent; // WatchActivity, for result

        ActivityController<WatchActivity> watch = Robolectric.buildActivity(WatchActivity.class, open).setup();
        WatchActivity w = watch.get();
        TestSupport.idle(500);
        // away from the app and back: the player plays on
        watch.pause().stop().restart().start().resume();
        assertNotNull(w.watchFragment.player);
        assertTrue(w.watchFragment.player.getPlayWhenReady());
        View root = w.watchFragment.getView();
        assertEquals(video.getName(), text(root, R.id.video_name));
        root.findViewById(R.id.v_share).performClick();
        Intent share = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertServes(video, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The fullscreen control must request landscape orientation.
        root.findViewById(R.id.exo_full).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, w.getRequestedOrientation());
        // The delete confirmation is a framework android.app.AlertDialog, not the androidx one, so
        // it is fetched through ShadowAlertDialog.
        root.findViewById(R.id.delete_video).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertFalse(video.exists());
        assertTrue(w.isFinishing());
        // Finishing with RESULT_OK is what tells LinkActivity that the file was deleted.
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());

        // Handing the result back makes the list drop both the database row and its item.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, null);
        assertTrue(TestSupport.idleUntil(10000, () -> AppServices.taskDatabase.getById((int) id) == null));
        assertTrue(TestSupport.idleUntil(10000, () -> count(f) == 0));
    }

    /** Job 17, playback error: a file the player cannot read offers another app. */
    @Test
    public void playbackErrorOffersAnotherApp() throws Exception {
        File bad = new File(video.getParent(), "bad.mp4");
        // 4096 zero bytes are not a playable MP4, so the player reports an error and the
        // play-elsewhere button appears.
        java.nio.file.Files.write(bad.toPath(), new byte[4096]);
        WatchActivity w = Robolectric.buildActivity(WatchActivity.class,
                new Intent(app, WatchActivity.class).putExtra("path", bad.getPath())).setup().get();
        View outside = w.watchFragment.getView().findViewById(R.id.play_outside);
        assertTrue(TestSupport.idleUntil(15000, () -> outside.getVisibility() == View.VISIBLE));
        outside.performClick();
        Intent view = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The VIEW intent's data must be a content URI that serves the bad file's bytes.
        assertServes(bad, view.getData());
    }

    /** Job 18: a notification tap (not_click) opens the downloads list once, even when tapped again. */
    @Test
    public void notificationTapOpensListOnce() throws Exception {
        finished();
        // Only the not_click action triggers opening the list on launch.
        Intent tap = new Intent(app, LinkActivity.class).setAction("not_click");
        ActivityController<LinkActivity> c = start(tap);
        LinkActivity a = c.get();
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(DownloadListFragment.TAG));
        // The same tap is delivered again through onNewIntent. There must still be one back stack
        // entry and one DownloadListFragment, not a second copy.
        c.newIntent(new Intent(tap));
        TestSupport.idle(600);
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, a.getSupportFragmentManager().getFragments().stream().filter(DownloadListFragment.class::isInstance).count());
    }

    /**
     * Clears the recorded dialog, opens the list and presses the ready icon again to close it. It
     * returns whatever prompt AppRatingState recorded, or null, and needs at least one row for
     * openList to succeed.
     */
    private Dialog closeListAndGetPrompt(LinkActivity a) throws Exception {
        AppRatingState.activeDialog.clear();
        openList(a); // opened and closed as the user does with the ready icon
        LinkActivity.getReadyIcon(a).performClick();
        TestSupport.idle(300);
        return AppRatingState.activeDialog.get();
    }

    /** Job 23: after the list closes, AppRatingState's launch count brings the prompt; later, low, high, opt-out. */
    @Test
    public void ratePromptAfterDownloads() throws Exception {
        SharedPreferences state = app.getSharedPreferences("app_rating_state", 0);
        // A stored launch count of 7 is the starting point for the prompt.
        state.edit().putInt("launch_count", 7).commit();
        // Without "system_defined": a new finished download on top of a long list (default steps)
        // moves the next prompt past the list.
        for (int i = 0; i < 25; i++) finished();
        LinkActivity a = start(null).get();
        openList(a);
        DownloadListFragment.hasNewItems = true;
        LinkActivity.getReadyIcon(a).performClick();
        TestSupport.idle(300);
        assertTrue(AppPrefs.rateSequenceNum > 25 && AppPrefs.rateSequenceNum < 25 + AppPrefs.rateX);

        TestSupport.reset("{\"system_defined\": true}");

        Dialog prompt = closeListAndGetPrompt(a);
        // Rate later sets the launch count to 0, and the next close of the list shows no prompt.
        prompt.findViewById(R.id.rate_later).performClick();
        TestSupport.idle(100);
        assertEquals(0, AppRatingState.launchCount);
        assertNull(closeListAndGetPrompt(a));

        // Raising the stored count to 8 and tracking one more launch brings the prompt back.
        state.edit().putInt("launch_count", 8).commit();
        AppRatingState.trackLaunch(a); // a later launch
        prompt = closeListAndGetPrompt(a);
        ((MaterialRatingBar) prompt.findViewById(R.id.rate_stars)).setRating(3);
        prompt.findViewById(R.id.rate_us).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing() && feedback.findViewById(R.id.feedback) != null);
        feedback.findViewById(R.id.cancel).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        prompt = closeListAndGetPrompt(a);
        ((MaterialRatingBar) prompt.findViewById(R.id.rate_stars)).setRating(5);
        prompt.findViewById(R.id.rate_us).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(state.getBoolean("opted_out", false));
        assertNull(closeListAndGetPrompt(a));
    }
}
