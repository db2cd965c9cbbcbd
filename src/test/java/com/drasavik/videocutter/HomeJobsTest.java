/*
 * Robolectric tests for the launcher activity's home screen. They cover the site grid, which fills
 * first from the bundled asset list and then from a network list, along with the intro pager, tile
 * clicks, the Wi-Fi banner, player-pool trimming and the order in which back presses unwind the
 * screen. Each test runs against a local HTTP server whose site-list handler blocks on a latch, so
 * the test decides when the network list arrives by counting the latch down. setUp points the
 * app's site-list property at that server and clears the shared Analytics site list. tearDown
 * cancels held calls, opens the latch and waits for running calls to drain before it closes the
 * server.
 */
package com.drasavik.videocutter;

import static org.junit.Assert.*;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.download.AppServices;
import app.download.PlayerManager;
import app.download.SocialGuideFragment;
import app.media.Analytics;
import app.media.AppPrefs;
import app.media.DownloadListFragment;
import app.media.SitesFragment;
import app.media.SocialAdapter;
import app.onboarding.OnboardingFourFragment;
import app.onboarding.OnboardingTwoFragment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Local HTTP server, created fresh in setUp and closed in tearDown; its url() builds the links
     * that go into the served site list.
     */
    private TestSupport.Server server;
    /**
     * Until this latch is opened, the site-list handler blocks for up to 20 seconds, which keeps
     * the bundled list on screen. A CountDownLatch cannot be reset, but JUnit builds a new test
     * instance for each test method, so each test gets its own latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests for the site list, so a test can check that the activity asked for it
     * exactly once.
     */
    private final AtomicInteger listHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(null);
        // Android creates the manifest's providers at process start; Robolectric only on first use.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // A new server per test, so routes and hit counts from one test do not carry into the
        // next.
        server = new TestSupport.Server();
        // the network list answers only when the test lets it, so the bundled list is seen first
        server.http.createContext("/socials.json", ex -> {
            listHits.incrementAndGet();
            try {
                // The wait is bounded, so if a test never opens the latch the handler still
                // answers after 20 seconds instead of holding the server thread for good.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            // The body is built for each request so that its links carry this server's port.
            byte[] body = socials().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        // The activity started afterwards fetches its network site list from the address in this
        // system property.
        System.setProperty("videocutter.sites.url", server.url("/socials.json"));
        // The network list is stored in this shared static; clearing it keeps a list from an
        // earlier test from looking already loaded.
        Analytics.instance.sites = null;
    }

    @After
    public void tearDown() throws Exception {
        // A site-list call still held by the server would otherwise answer (or time out) during a
        // later test and put this test's list into the shared Analytics.instance.sites.
        AppServices.networkClient.dispatcher().cancelAll();
        // Opening the latch after the cancel lets any handler that is still blocked return at once
        // instead of waiting out its 20 seconds.
        release.countDown();
        // Waits up to 10 seconds for the client's running-call count to reach zero before the
        // server is closed under it.
        TestSupport.idleUntil(10000, () -> AppServices.networkClient.dispatcher().runningCallsCount() == 0);
        if (server != null) server.close();
        TestSupport.cleanup(); // also clears videocutter.sites.url
    }

    /** Two good sites and one whose link is empty (SocialAdapter checks the link before opening). */
    private String socials() {
        // Entry order fixes the grid positions the tile tests use: 0 is local (/one), 1 is second
        // (/two), 2 is broken with an empty link, and the help tile the app appends becomes 3,
        // which gives the count of 4 waited for elsewhere.
        return "[{\"name\":\"local\",\"link\":\"" + server.url("/one") + "\",\"background\":\"#112233\",\"foreground\":\"\"},"
                + "{\"name\":\"second\",\"link\":\"" + server.url("/two") + "\",\"background\":\"\"},"
                + "{\"name\":\"broken\",\"link\":\"\",\"background\":\"#445566\"}]";
    }

    /**
     * The intro is marked shown only when asked, so start(false) leaves whatever the preference
     * already holds; the full create-start-resume setup then runs, followed by 300 ms of idling
     * for posted work.
     */
    private static ActivityController<LinkActivity> start(boolean introShown) throws Exception {
        if (introShown) AppPrefs.setOnBoardingShown();
        ActivityController<LinkActivity> c = Robolectric.buildActivity(LinkActivity.class).setup();
        TestSupport.idle(300);
        return c;
    }

    private static RecyclerView grid(LinkActivity a) {
        return a.findViewById(R.id.social_videos);
    }

    private static int gridCount(LinkActivity a) {
        RecyclerView grid = grid(a);
        // -1 stands for a grid or adapter that does not exist yet, so a condition such as
        // gridCount(a) == 4 stays false until the grid is built.
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    /** Network list shown: three sites plus the help tile, laid out. */
    private LinkActivity startWithNetworkList() throws Exception {
        // Opening the latch first lets the network list answer at once; the wait then polls until
        // its three sites and the help tile are in the adapter.
        release.countDown();
        LinkActivity a = start(true).get();
        assertTrue(TestSupport.idleUntil(10000, () -> gridCount(a) == 4));
        // An extra idle lets the new rows be laid out, so findViewHolderForAdapterPosition can
        // return them.
        TestSupport.idle(200);
        return a;
    }

    private static void clickTile(LinkActivity a, int position) throws Exception {
        // The tile's view holder exists only after layout; without it this line throws a
        // NullPointerException instead of clicking.
        grid(a).findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idle(200);
    }

    @Test
    public void job1_appStartShowsBundledSitesThenNetworkListAndFavourites() throws Exception {
        // Two favourites are written into the app's private Favorites folder before start, so the
        // favourites strip has entries to load.
        File favs = new File(RuntimeEnvironment.getApplication().getDir("Favorites", Context.MODE_PRIVATE), "favs.txt");
        Files.write(favs.toPath(), "[{\"url\":\"https://a.test/\",\"title\":\"A\"},{\"url\":\"https://b.test/\",\"title\":\"B\"}]"
                .getBytes(StandardCharsets.UTF_8));
        AppPrefs.setOnBoardingShown();
        LinkActivity a = Robolectric.buildActivity(LinkActivity.class).setup().get();
        // Only the main looper is idled here, without advancing time, so the checks below run
        // while the network list is still held back.
        shadowOf(Looper.getMainLooper()).idle();
        // the bundled list is on screen while the network list is held back by the server
        List<SiteData> shown = ((SocialAdapter) grid(a).getAdapter()).sites;
        release.countDown();
        assertEquals("ted", shown.get(0).name);
        assertNull(shown.get(shown.size() - 1).link); // help tile last
        // The bundled asset is parsed separately, so the expected size is its entry count plus one
        // help tile.
        assertEquals(1 + new org.json.JSONArray(new String(readAsset("socials.json"), StandardCharsets.UTF_8)).length(),
                shown.size());

        assertTrue(TestSupport.idleUntil(10000, () -> gridCount(a) == 4));
        assertEquals("local", Analytics.instance.sites.get(0).name);
        // A single hit shows that the list was fetched once, even though the grid was drawn twice.
        assertEquals(1, listHits.get());

        RecyclerView strip = a.findViewById(R.id.favorite_sites);
        assertTrue(TestSupport.idleUntil(15000, () -> strip.getAdapter() != null));
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(2, strip.getAdapter().getItemCount());
        // SitesFragment.CACHE holds a key for the second favourite's URL, which shows the strip
        // loaded past the first entry.
        assertTrue(SitesFragment.CACHE.containsKey("https://b.test/"));
        // Removes the favourites file so that later tests start without a strip.
        favs.delete();
    }

    private static byte[] readAsset(String name) throws Exception {
        // Reads the same packaged socials.json that the activity shows before the network list
        // answers.
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void job1_failingNetworkListKeepsBundledOne() throws Exception {
        // The path has no handler on the server, so the network fetch fails while the bundled list
        // is already on screen.
        System.setProperty("videocutter.sites.url", server.url("/missing.json"));
        LinkActivity a = start(true).get();
        int shown = gridCount(a);
        assertTrue(shown > 1);
        // server.hits records requested paths; waiting for this key proves that the failing
        // request was made before the counts are compared.
        assertTrue(TestSupport.idleUntil(15000, () -> server.hits.containsKey("/missing.json")));
        TestSupport.idle(500);
        // An unchanged count after the failure shows the bundled list was neither replaced nor
        // cleared.
        assertEquals(shown, gridCount(a));
        // With no favourites file written, the strip stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.favorite_sites).getVisibility());
    }

    @Test
    public void job2_introPagesNextPageActionFinishShownOnce() throws Exception {
        // Fresh state still asks for the intro, which start(false) relies on.
        assertTrue(AppPrefs.shouldShowOnBoarding());
        ActivityController<LinkActivity> c = start(false);
        LinkActivity a = c.get();
        assertNotNull(a.introFragment);
        assertTrue(a.introFragment.isAdded());
        View root = a.introFragment.getView();
        assertEquals(4, a.introFragment.pager.getAdapter().getCount());
        root.findViewById(R.id.onboarding_next).performClick();
        TestSupport.idle(300);
        // The next button moves from page 0 to page 1.
        assertEquals(1, a.introFragment.pager.getCurrentItem());
        // page two's own action (the mock player) moves on
        page(a, OnboardingTwoFragment.class).getView().findViewById(R.id.mock_player).performClick();
        TestSupport.idle(300);
        // Page two's mock player acts as its own next step.
        assertEquals(2, a.introFragment.pager.getCurrentItem());
        root.findViewById(R.id.onboarding_next).performClick();
        TestSupport.idle(300);
        assertEquals(3, a.introFragment.pager.getCurrentItem());
        // On the last page the next button gives way to the finish button.
        assertEquals(View.GONE, root.findViewById(R.id.onboarding_next).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.onboarding_finish).getVisibility());
        // the last page's "get started" exits through the host's onIntroClosed
        page(a, OnboardingFourFragment.class).getView().findViewById(R.id.get_started).performClick();
        TestSupport.idle(300);
        assertFalse(a.introFragment.isAdded());
        // Closing the intro both removes its fragment and stores the shown flag.
        assertFalse(AppPrefs.shouldShowOnBoarding());
        // The first activity is torn down so that the second start reads the stored flag afresh.
        c.pause().stop().destroy();

        LinkActivity again = start(false).get();
        // With the flag stored, the second activity never creates the intro, so the field stays
        // null and the skip button is not in the view tree.
        assertNull(again.introFragment);
        assertNull(again.findViewById(R.id.onboarding_skip));
    }

    private static Fragment page(LinkActivity a, Class<?> type) {
        // Pages live in the intro's child fragment manager, and the first page of the requested
        // class is returned; if none exists the test fails instead of getting null.
        for (Fragment f : a.introFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no page " + type);
    }

    @Test
    public void job2_skipLeavesIntro() throws Exception {
        LinkActivity a = start(false).get();
        a.findViewById(R.id.onboarding_skip).performClick();
        TestSupport.idle(300);
        // Skip closes the intro the same way finish does, including storing the flag.
        assertFalse(a.introFragment.isAdded());
        assertFalse(AppPrefs.shouldShowOnBoarding());
    }

    @Test
    public void job3_siteTileOpensBrowserHelpTileOpensGuideWhoseTabsOpenApps() throws Exception {
        LinkActivity a = startWithNetworkList();
        clickTile(a, 2); // empty link, not the last tile: nothing opens
        // Neither a web page nor a dialog appears, so the empty-link tile does nothing.
        assertNull(a.webFragment);
        assertNull(ShadowDialog.getLatestDialog());

        clickTile(a, 0);
        assertTrue(a.webFragment.isAdded());
        // The shadow web view records the last loaded URL, which is the first site's link.
        assertEquals(server.url("/one"), shadowOf(a.webFragment.webView).getLastLoadedUrl());

        // Position 3 is the appended help tile; it opens the guide as a dialog fragment rather
        // than as a page.
        clickTile(a, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The guide fragment is found under its class name used as its tag.
        SocialGuideFragment guide = (SocialGuideFragment) a.getSupportFragmentManager()
                .findFragmentByTag(SocialGuideFragment.class.getName());
        TabLayout tabs = dialog.findViewById(R.id.tablayout);
        assertEquals(4, tabs.getTabCount());
        // Tapping the second tab starts an activity aimed at one package, which is read from the
        // application's queue of started activities.
        tabs.getTabAt(1).view.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.facebook.katana", started.getPackage());
        dialog.dismiss();
        TestSupport.idle(100);
        // Dismissing the dialog also removes the guide fragment.
        assertFalse(guide.isAdded());
    }

    @Test
    public void job24_wifiBroadcastShowsAndHidesBannerAndBannerClick() throws Exception {
        LinkActivity a = start(true).get();
        View banner = a.findViewById(R.id.wifi_disabled);
        // the resume banner (if any) hides itself after 4 s of the looper's clock
        assertTrue(TestSupport.idleUntil(15000, () -> banner.getVisibility() == View.GONE));
        // A disconnected Wi-Fi broadcast updates the application's state and shows the banner.
        wifi(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        assertFalse(SelfApplication.instance.isWifiConnected());
        assertEquals(View.VISIBLE, banner.getVisibility());

        WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, the first banner click turns it on; once it is on, the second click
        // opens the Wi-Fi settings screen instead.
        wm.setWifiEnabled(false);
        banner.performClick();
        assertTrue(wm.isWifiEnabled());
        banner.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // The adapter is captured so that the redraw can be detected as a new adapter instance.
        RecyclerView.Adapter<?> before = grid(a).getAdapter();
        wifi(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        assertTrue(SelfApplication.instance.isWifiConnected());
        assertEquals(View.GONE, banner.getVisibility());
        // the home screen is drawn again (500 ms of the looper's clock later)
        assertTrue(TestSupport.idleUntil(10000, () -> grid(a).getAdapter() != before));
    }

    private static void wifi(NetworkInfo.DetailedState detailed, NetworkInfo.State state) throws Exception {
        // Builds a Wi-Fi NetworkInfo in the given state and sends it in a network-state-changed
        // broadcast, then idles 200 ms so receivers run.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        TestSupport.idle(200);
    }

    @Test
    public void job25_trimMemoryReleasesEveryPooledPlayer() throws Exception {
        // Two players are taken and both returned, so the pool holds two.
        SimpleExoPlayer first = PlayerManager.INSTANCE.acquirePlayer();
        SimpleExoPlayer second = PlayerManager.INSTANCE.acquirePlayer();
        PlayerManager.INSTANCE.releasePlayer(first);
        PlayerManager.INSTANCE.releasePlayer(second);
        // After RUNNING_LOW the next acquire still returns one of the two returned players rather
        // than a new one, so the pool is not emptied.
        SelfApplication.instance.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        SimpleExoPlayer kept = PlayerManager.INSTANCE.acquirePlayer();
        assertTrue(kept == first || kept == second);
        PlayerManager.INSTANCE.releasePlayer(kept);

        // BACKGROUND empties the pool, so a direct acquire on playerPool gives null.
        SelfApplication.instance.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertNull(PlayerManager.INSTANCE.playerPool.acquire());
    }

    @Test
    public void job26_backOrderIntroBackStackWebHistoryCloseDefault() throws Exception {
        // The latch is opened first so that the network list can fill the grid once the intro is
        // gone.
        release.countDown();
        ActivityController<LinkActivity> c = start(false);
        LinkActivity a = c.get();
        a.onBackPressed(); // intro first: counts as skip
        TestSupport.idle(200);
        assertFalse(a.introFragment.isAdded());
        assertFalse(AppPrefs.shouldShowOnBoarding());
        // The grid fills after the skip, so the home screen loads as usual.
        assertTrue(TestSupport.idleUntil(10000, () -> gridCount(a) == 4));
        TestSupport.idle(200);

        clickTile(a, 0);
        clickTile(a, 1); // second page in the same web view: history
        assertEquals(server.url("/two"), shadowOf(a.webFragment.webView).getLastLoadedUrl());
        a.findViewById(R.id.ready_icon).performClick(); // downloads list on the back stack
        TestSupport.idle(300);
        // Opening the downloads list adds exactly one back-stack entry, and the next back press
        // undoes it first.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());

        a.onBackPressed();
        TestSupport.idle(200);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        // The back press pops the entry and removes the downloads fragment.
        assertNull(a.getSupportFragmentManager().findFragmentByTag(DownloadListFragment.TAG));

        shadowOf(a.webFragment.webView).setCanGoBack(true); // the page was followed to another one
        a.onBackPressed(); // web history
        TestSupport.idle(200);
        // With history available, back calls goBack once and keeps the web fragment.
        assertEquals(1, shadowOf(a.webFragment.webView).getGoBackInvocations());
        assertTrue(a.webFragment.isAdded());
        shadowOf(a.webFragment.webView).setCanGoBack(false);

        a.onBackPressed(); // closes the web page
        TestSupport.idle(200);
        assertFalse(a.webFragment.isAdded());
        // Closing the page does not finish the activity; only the next back press, with nothing
        // left to unwind, does that.
        assertFalse(a.isFinishing());

        a.onBackPressed(); // default
        assertTrue(a.isFinishing());
    }
}
