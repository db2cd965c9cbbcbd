package com.drasavik.videocutter;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.download.AppRatingState;
import app.download.AppUtils;
import app.download.DownloadTracker;
import app.download.PlayerManager;
import app.media.SitesFragment;
import okhttp3.OkHttpClient;

/**
 * Shared test plumbing: a local HTTP server standing in for the sites, the Remote Config stand-in's
 * file, and letting the main looper and the app's background executors run.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Resets what the app keeps across a process (Robolectric reuses one class loader for all tests):
     * the application context captured by AppUtils and the active Remote Config values.
     */
    public static void reset(String remoteConfigJson) throws Exception {
        AppUtils.context = RuntimeEnvironment.getApplication();
        activate(remoteConfigJson == null ? "{}" : remoteConfigJson);
        // The home screen asks for the network site list; unless a test serves it, it goes to a
        // closed local port instead of the app's outside host.
        if (System.getProperty(SITES_URL) == null) System.setProperty(SITES_URL, "http://127.0.0.1:9/socials.json");
        localPicasso();
    }

    private static Application picassoApp;
    private static Picasso picasso;

    /**
     * The app's Picasso.get() for this test's application, fetching from the local server only: the
     * help tile's guide (SocialGuideFragment) loads images from an outside host (i.imgur.com) that no
     * setting points elsewhere.
     */
    private static void localPicasso() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == picassoApp) return;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            if (!"127.0.0.1".equals(chain.request().url().host())) {
                throw new IOException("tests reach no outside host: " + chain.request().url());
            }
            return chain.proceed(chain.request());
        }).build();
        picasso = new Picasso.Builder(app).downloader(new OkHttp3Downloader(client)).build();
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", picasso);
        picassoApp = app;
    }

    private static final String SITES_URL = "videocutter.sites.url";
    private static File configFile;

    /** One Remote Config file per JVM, rewritten for each test and deleted when the JVM exits. */
    private static synchronized void activate(String json) throws IOException {
        if (configFile == null) {
            configFile = File.createTempFile("remote_config", ".json");
            configFile.deleteOnExit();
        }
        Files.write(configFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY, configFile.getPath());
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /**
     * Call from each test's @After: puts back what the app keeps in statics across tests (all test
     * classes share one JVM and Robolectric keeps static fields between tests), so no test sees
     * another's flags, pooled players, download tracker, favourites cache, library singletons
     * (JobIntentService, LocalBroadcastManager, Picasso) or Remote Config values.
     */
    public static void cleanup() throws Exception {
        SelfApplication.enabled = false;
        SettingsActivity.showYoutube = SettingsActivity.forceFirebase = SettingsActivity.helpButton = false;
        SitesFragment.CACHE.clear();
        AppRatingState.activeDialog.clear();
        DownloadTracker tracker = DownloadTracker.instance;
        if (tracker != null) {
            if (tracker.thread != null) tracker.thread.quit();
            DownloadTracker.instance = null;
        }
        // androidx's JobIntentService keeps each service's enqueuer, holding the first test's
        // JobScheduler: later tests' DownloadService work would go to that stale scheduler. Likewise
        // androidx's LocalBroadcastManager singleton keeps every receiver this test registered.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        for (com.google.android.exoplayer2.SimpleExoPlayer player; (player = PlayerManager.INSTANCE.playerPool.acquire()) != null; ) {
            player.release();
        }
        if (picasso != null) { // shut down while its application is current (it unregisters a receiver)
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            picasso.shutdown();
            ShadowLooper.idleMainLooper();
            picasso = null;
            picassoApp = null;
        }
        activate("{}");
        System.clearProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY);
        System.clearProperty(SITES_URL);
    }

    /** Runs the main looper for about ms milliseconds of real time, so background tasks can post back. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or ms milliseconds pass; returns the condition. */
    public static boolean idleUntil(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return true;
    }

    /** A local server: path -> {contentType, body}; unknown paths answer 404. */
    public static final class Server implements AutoCloseable {
        public final HttpServer http;
        public final Map<String, Object[]> routes = new ConcurrentHashMap<>();
        public final Map<String, Integer> hits = new ConcurrentHashMap<>();

        public Server() throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                Object[] route = routes.get(path);
                byte[] body = route == null ? new byte[0] : (byte[]) route[1];
                if (route != null) exchange.getResponseHeaders().add("Content-Type", (String) route[0]);
                exchange.sendResponseHeaders(route == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            });
            http.start();
        }

        public Server route(String path, String contentType, byte[] body) {
            routes.put(path, new Object[]{contentType, body});
            return this;
        }

        public Server route(String path, String contentType, String body) {
            return route(path, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }
}
