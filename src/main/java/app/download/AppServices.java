package app.download;

import android.content.Context;
import android.os.Environment;

import app.media.Analytics;

import d.e.a.a.e.c.f_2;
import d.e.a.a.e.e.d_2;
import d.e.a.a.e.e.h_2;
import d.e.a.a.g_2;
import d.e.a.a.l.a.b_2;
import d.e.a.a.l.a.q;
import d.e.a.a.l.n;
import d.e.a.a.l.p;

import h.a.e_2;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singletons that stay null until init runs.
 */
public class AppServices {
    public static d.i.a.G httpClient;
    public static Downloader downloader;
    public static TaskDatabase extractorRegistry;
    public static g_2 loadControl;
    public static d.e.a.a.e.g_2[] renderers;
    public static b_2 videoCache;
    public static b_2 playerCache;
    public static p bandwidthMeter;
    public static h.G networkClient;

    public static void init(Context context) {
        d.i.a.G.Builder builder = new d.i.a.G.Builder();
        httpClient = new d.i.a.G(builder);

        h.G.Builder builder1 = new h.G.Builder();
        builder1.j = null;
        builder1.k = null;
        // Timeout of 8 seconds.
        builder1.y = e_2.a("timeout", 8L, TimeUnit.SECONDS);
        networkClient = new h.G(builder1);

        downloader = new Downloader(context);

        extractorRegistry = new TaskDatabase(context);

        n allocator = new n(true, 65536);
        loadControl = new g_2(allocator, 8000, 15000, 2500, 5000, -1, true, null, 0, false);

        // Caches go under the external cache dir when there is one, else under "/.cache" on
        // primary external storage.
        File file = new File(((context.getExternalCacheDir() != null)? context.getExternalCacheDir() + "/Exo"
                : (Environment.getExternalStorageDirectory() + "/.cache")));

        // 20*1024*1024 is 20 MiB; the player cache below gets 40 MiB in a "player" subfolder.
        videoCache = new d.e.a.a.l.a.s(file, new q(20*1024*1024));
        playerCache = new d.e.a.a.l.a.s(new File(file, "/player"), new q(40*1024*1024));

        new TaskRegistry();

        renderers = new d.e.a.a.e.g_2[] {new h_2(0), new d_2(0), new f_2(0)};

        Analytics.init();
    }
}
