package com.drasavik.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.download.AppUtils;
import app.download.BlockedHosts;
import app.download.FavoritePage;
import app.download.ResourceCache;
import app.download.VideoInfo;
import app.media.AppPrefs;
import app.media.MiniPlayerController;
import app.media.SitesFragment;
import app.media.WebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

    private TestSupport.Server server;
    private LinkActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset("{}");
        server = new TestSupport.Server();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("on_boarding_shown", true).commit();
        // Android creates the app's content providers at process start; Robolectric on first use.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.drasavik.videocutter.com.squareup.picasso").close();
        activity = Robolectric.buildActivity(LinkActivity.class).setup().get();
        TestSupport.idle(300);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        System.clearProperty("videocutter.okru.url");
        TestSupport.cleanup();
    }

    private WebViewFragment open(String url) throws Exception {
        LinkActivity.loadUrl(activity, url, false);
        assertTrue(TestSupport.idleUntil(10000, () -> activity.webFragment != null && activity.webFragment.webView != null));
        return activity.webFragment;
    }

    private static byte[] video;

    /** A real two-second mp4 (the probe sniffs it), made once with Debian's ffmpeg. */
    private static byte[] video() throws Exception {
        if (video == null) {
            File out = File.createTempFile("browserjobs", ".mp4");
            try {
                Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                        "-i", "testsrc=duration=2:size=64x48", "-pix_fmt", "yuv420p", out.getPath())
                        .redirectErrorStream(true).start();
                assertEquals(0, p.waitFor());
                video = Files.readAllBytes(out.toPath());
            } finally {
                out.delete();
            }
        }
        return video;
    }

    /** The engine loading a resource of the shown page: request, then load. */
    private static void loadResource(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldInterceptRequest(view, request(url));
        client.onLoadResource(view, url);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", url); }
        };
    }

    /** A finger dragging down from the top of the view. */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        for (int y = 0; y <= 1400; y += 70) {
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y < 1400 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, action, 100, 10 + y, 0));
        }
    }

    /** Job 8: pages, user agents, blocked hosts, pull to refresh, other schemes, back through history. */
    @Test
    public void browserLoadsPagesBlocksHostsAndWalksBack() throws Exception {
        String a = server.url("/a.html"), b = server.url("/b.html");
        WebViewFragment web = open(a);
        WebView view = web.webView;
        ShadowWebView engine = shadowOf(view);
        WebViewClient client = engine.getWebViewClient();
        assertEquals(a, engine.getLastLoadedUrl());
        assertEquals(AppUtils.getUserAgent(), view.getSettings().getUserAgentString());
        engine.pushEntryToHistory(a);
        client.onPageStarted(view, a, null);
        assertEquals(a, LinkActivity.getSearchText(activity).getText().toString());

        // Per-site user agents: ok.ru gets the old Android one; vk.com is sent to m.vk.com.
        web.loadUrl("https://m.ok.ru/video/1");
        assertTrue(view.getSettings().getUserAgentString().contains("Android 4.0"));
        web.loadUrl("https://vk.com/video1");
        assertEquals("https://m.vk.com/video1", engine.getLastLoadedUrl());
        // A link on the page: the app loads it itself (false = the engine goes on).
        assertFalse(client.shouldOverrideUrlLoading(view, b));
        assertEquals(b, engine.getLastLoadedUrl());
        engine.pushEntryToHistory(b);
        // Page-load bar follows the tracked page.
        client.onLoadResource(view, server.url("/style.css"));
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, web.progressBar.progress);

        // Hosts in assets/out.txt are blocked; others pass with their headers cached.
        assertTrue(TestSupport.idleUntil(10000, () -> BlockedHosts.hosts.contains("ads.example.com")
                && BlockedHosts.hosts.contains("tracker.example.net")));
        assertNotNull(client.shouldInterceptRequest(view, request("http://ads.example.com/banner.js")));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://tracker.example.net/x"));
        assertNull(client.shouldInterceptRequest(view, request(b)));
        assertTrue(ResourceCache.headerCache.containsKey(b));

        // Pull to refresh reloads the page and drops what was cached for it.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.web_reload);
        pull(refresh);
        assertTrue(refresh.isRefreshing());
        // The spinner's settle animation (which then calls the listener) needs drawn frames.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertFalse(refresh.isRefreshing());
        assertEquals(1, engine.getReloadInvocations());
        assertFalse(ResourceCache.headerCache.containsKey(b));

        // Other schemes go to other apps.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:me@example.com?subject=Hi"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no email app
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:me@example.com"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;end");
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.app"; // an installed app named by the scheme
        shadowOf(activity.getPackageManager()).installPackage(app);
        assertTrue(client.shouldOverrideUrlLoading(view, "com.example.app://open"));
        assertEquals(Uri.parse("com.example.app://open"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(view, "com.missing.app://open"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back walks the history, then closes the page.
        activity.onBackPressed();
        assertEquals(a, view.getUrl());
        activity.onBackPressed();
        TestSupport.idle(200);
        assertFalse(web.isAdded());
    }

    /** Job 9: videos loaded by a page show in the mini player; play / pause; a tap opens the editor. */
    @Test
    public void videosOnPageShowInMiniPlayerAndOpenEditor() throws Exception {
        SelfApplication.enabled = true;
        server.route("/one.mp4", "video/mp4", video()).route("/two.mp4", "video/mp4", video());
        String page = server.url("/page.html");
        WebViewFragment web = open(page);
        WebView view = web.webView;
        shadowOf(view).pushEntryToHistory(page);
        shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
        loadResource(view, server.url("/logo.png"));
        loadResource(view, server.url("/one.mp4"));
        loadResource(view, server.url("/two.mp4"));
        MiniPlayerController panel = web.resultPanel;
        assertTrue(TestSupport.idleUntil(20000, () -> panel.item != null && panel.item.videos.size() == 2
                && panel.progressView.getVisibility() == View.GONE));
        assertNull(server.hits.get("/logo.png"));
        View guide = activity.findViewById(R.id.bottom_view_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertFalse(AppPrefs.shouldShowOnBottomViewGuide());

        // Play / pause follows the player's own state.
        panel.playButton.performClick();
        assertTrue(AppUtils.isPlaying(panel.player));
        panel.playButton.performClick();
        assertFalse(panel.player.getPlayWhenReady());

        // A link that looks like a video but is none: the panel and the editor show it until its
        // probe (the second request, answered late) fails.
        CountDownLatch junk = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger();
        server.http.createContext("/junk.mp4", ex -> {
            if (asked.incrementAndGet() > 1) {
                try { junk.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            ex.getResponseHeaders().add("Content-Type", "video/mp4");
            ex.sendResponseHeaders(asked.get() > 1 ? 404 : 200, -1);
            ex.close();
        });
        String junkUrl = server.url("/junk.mp4");
        loadResource(view, junkUrl);
        assertTrue(TestSupport.idleUntil(10000, () -> panel.item.videos.size() == 3 && junkUrl.equals(panel.currentUrl)));

        // A tap on the plate opens the editor with the bound item; the globe shows over it.
        panel.plateView.performClick();
        assertTrue(TestSupport.idleUntil(10000, () -> activity.editFragment != null && activity.editFragment.isAdded()));
        VideoInfo parsed = activity.editFragment.getArguments().getParcelable("_video__parsed");
        PageIndicator dots = activity.findViewById(R.id.pager_indicator);
        assertEquals(3, dots.getChildCount());
        junk.countDown();
        assertTrue(TestSupport.idleUntil(10000, () -> parsed.videos.size() == 2));
        assertEquals(2, activity.editFragment.adapter.getItemCount());
        assertEquals(2, dots.getChildCount());
        assertEquals(panel.item.getFirstVideo().url, panel.currentUrl);
        View globe = activity.findViewById(R.id.glob_icon);
        assertEquals(View.VISIBLE, globe.getVisibility());

        // The globe leaves the editor for the browser with the typed link.
        String other = server.url("/other.html");
        activity.insertQuery(other);
        globe.performClick();
        TestSupport.idle(300);
        assertFalse(activity.editFragment.isAdded());
        assertFalse(web.isHidden());
        assertEquals(other, shadowOf(view).getLastLoadedUrl());
        // words go to the search page encoded
        activity.insertQuery("cats & dogs");
        globe.performClick();
        TestSupport.idle(300);
        assertEquals("https://www.google.com/search?client=lightning&ie=UTF-8&oe=UTF-8&q=cats%20%26%20dogs",
                shadowOf(view).getLastLoadedUrl());

        // The editor open again (the panel gave up its player), the page moves on and finds the same
        // video: the panel shows it again.
        String shown = panel.currentUrl;
        panel.plateView.performClick();
        assertTrue(TestSupport.idleUntil(10000, () -> activity.editFragment != null && activity.editFragment.isAdded()));
        shadowOf(view).pushEntryToHistory(server.url("/next.html"));
        loadResource(view, shown);
        assertNull(panel.item); // released
        assertTrue(TestSupport.idleUntil(20000, () -> panel.item != null));
        assertEquals(shown, panel.item.getFirstVideo().url);
        assertEquals(View.VISIBLE, panel.panelView.getVisibility());
    }

    /** Job 10: a YouTube page gives a restricted item; archive mode opens the editor, "similar" searches ok.ru. */
    @Test
    public void restrictedItemArchiveAndSimilarSearch() throws Exception {
        TestSupport.reset("{\"show_sug\": true, \"process_archive\": true}");
        System.setProperty("videocutter.okru.url", server.url(""));
        server.route("/www.youtube.com/watch", "text/html",
                "<script>var s=[{\"itag\":22,\"url\":\"" + server.url("/yt.mp4") + "\"}];</script>")
                .route("/yt.mp4", "video/mp4", video())
                .route("/video/search", "text/html", "<a href=\"/video/11\"></a><a href=\"/video/12\"></a>");
        for (String id : new String[]{"11", "12"}) {
            String meta = "{\"movie\":{\"title\":\"Cat " + id + "\"},\"videos\":[{\"url\":\"" + server.url("/ok" + id + ".mp4") + "\"}]}";
            String options = "{\"flashvars\":{\"metadata\":" + org.json.JSONObject.quote(meta) + "}}";
            server.route("/videoembed/" + id, "text/html", "<div data-options=\"" + options.replace("\"", "&quot;") + "\"></div>")
                    .route("/ok" + id + ".mp4", "video/mp4", video());
        }
        String page = server.url("/www.youtube.com/watch?v=abcdefghijk");
        WebViewFragment web = open(page);
        WebView view = web.webView;
        shadowOf(view).pushEntryToHistory(page);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Cats - YouTube");
        loadResource(view, server.url("/www.youtube.com/api/stats?v=1"));
        MiniPlayerController panel = web.resultPanel;
        assertTrue(TestSupport.idleUntil(15000, () -> panel.item != null));
        assertTrue(panel.item.nameLocked);
        assertEquals(View.INVISIBLE, panel.playButton.getVisibility());

        // Archive mode: the formats come through the extractor and open the editor.
        panel.plateView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.archive_search).performClick();
        assertTrue(TestSupport.idleUntil(15000, () -> activity.editFragment != null && activity.editFragment.isAdded()));
        VideoInfo parsed = activity.editFragment.getArguments().getParcelable("_video__parsed");
        assertEquals(server.url("/yt.mp4"), parsed.videos.get(0).url);
        assertFalse(dialog.isShowing());

        // Back to the page; "similar" searches with the page's title.
        activity.onBackPressed();
        TestSupport.idle(600);
        panel.plateView.performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.got_it).performClick();
        assertTrue(TestSupport.idleUntil(10000, () -> String.valueOf(shadowOf(view).getLastLoadedUrl())
                .startsWith("https://www.google.com/search?")));
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("q=Cats -youtube"));
        assertTrue(TestSupport.idleUntil(15000, () -> panel.item != null && "odno".equals(panel.item.sourceUrl)));
        assertEquals("Cats", panel.item.fileName);
        assertEquals(2, panel.item.videos.size());
        assertEquals(server.url("/ok11.mp4"), panel.item.videos.get(0).url);
    }

    /** Job 11: the star adds a page to the favourites (screenshot, icon, favs.txt), the strip shows it; removal. */
    @Test
    public void favouritesAddedShownOnStripAndRemoved() throws Exception {
        String a = server.url("/a.html"), b = server.url("/b.html");
        WebViewFragment web = open(a);
        WebView view = web.webView;
        ShadowWebView engine = shadowOf(view);
        // WebView.setFrame is the engine's (its provider's): the shadow never sizes the view, so
        // the test gives it its parent's frame, as the engine would; the screenshot is cut from it.
        View parent = (View) view.getParent();
        ReflectionHelpers.setField(view, "mRight", parent.getWidth());
        ReflectionHelpers.setField(view, "mBottom", parent.getHeight());
        View star = activity.findViewById(R.id.my_search_close_btn);
        for (String url : new String[]{a, b}) {
            web.loadUrl(url);
            engine.pushEntryToHistory(url);
            engine.setFavicon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
            engine.getWebViewClient().onPageStarted(view, url, null);
            assertEquals(View.VISIBLE, star.getVisibility());
            assertFalse(star.isSelected());
            star.performClick();
            assertTrue(star.isSelected());
            assertEquals(activity.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast());
            assertTrue(TestSupport.idleUntil(15000, () -> activity.homeFragment.favorites.contains(SitesFragment.CACHE.get(url))));
        }
        FavoritePage fav = activity.homeFragment.favorites.get(1);
        assertTrue(new File(fav.path).length() > 0);
        assertTrue(new File(fav.cutRange).length() > 0);
        File file = new File(activity.getDir("Favorites", 0), "favs.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(b));

        // The star again removes the page shown.
        star.performClick();
        assertFalse(star.isSelected());
        TestSupport.idle(100);
        assertEquals(1, activity.homeFragment.favorites.size());
        assertFalse(SitesFragment.CACHE.containsKey(b));

        // Home: the strip shows the other one; its own star removes it.
        activity.onBackPressed();
        activity.onBackPressed();
        TestSupport.idle(300);
        RecyclerView strip = activity.homeFragment.favoritesView;
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(1, strip.getChildCount());
        // its image is the saved screenshot, loaded from the file
        ImageView image = strip.getChildAt(0).findViewById(R.id.image);
        assertTrue(TestSupport.idleUntil(10000, () -> image.getDrawable() instanceof BitmapDrawable));
        Bitmap saved = BitmapFactory.decodeFile(activity.homeFragment.favorites.get(0).path);
        assertTrue(saved.sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
        // a tap while a layout is pending has no item and opens nothing
        strip.getAdapter().notifyDataSetChanged();
        strip.getChildAt(0).performClick();
        TestSupport.idle(100);
        assertFalse(LinkActivity.isWebShown(activity));
        strip.getChildAt(0).findViewById(R.id.fav_star).performClick();
        TestSupport.idle(100);
        assertEquals(View.GONE, strip.getVisibility());
        assertFalse(SitesFragment.CACHE.containsKey(a));
        assertTrue(new String(Files.readAllBytes(file.toPath())).replace(" ", "").matches("\\[\\s*\\]"));
    }
}
