package com.drasavik.videocutter;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.download.AppUtils;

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
        File file = File.createTempFile("remote_config", ".json");
        Files.write(file.toPath(), (remoteConfigJson == null ? "{}" : remoteConfigJson).getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY, file.getPath());
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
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
