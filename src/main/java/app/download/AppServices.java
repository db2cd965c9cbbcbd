/*
 * Creates the app-wide shared objects once and publishes them in public static fields: JSON and
 * HTTP clients, the downloader and task database, ExoPlayer load control and extractors, and two
 * LRU disk caches. init must run before any field is read, because each field is null until then.
 * The TaskRegistry that init constructs is discarded, so only its constructor's effects count.
 */
package app.download;

import android.content.Context;
import android.os.Environment;

import app.media.Analytics;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.squareup.moshi.Moshi;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AppServices {
    public static Moshi moshi;
    public static Downloader downloader;
    public static TaskDatabase taskDatabase;
    public static DefaultLoadControl loadControl;
    public static Extractor[] extractors;
    public static Cache videoCache;
    public static Cache playerCache;
    public static DefaultBandwidthMeter bandwidthMeter;
    public static OkHttpClient networkClient;

    public static void init(Context context) {
        Moshi.Builder builder = new Moshi.Builder();
        moshi = builder.build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A null cache turns off OkHttp's disk response cache. The only other change is an 8
        // second connect timeout.
        clientBuilder.cache(null);
        clientBuilder.connectTimeout(8L, TimeUnit.SECONDS);
        networkClient = clientBuilder.build();

        downloader = new Downloader(context);

        taskDatabase = new TaskDatabase(context);

        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Buffers 8 s minimum and 15 s maximum, and starts playback after 2.5 s is buffered (5 s
        // after a rebuffer). There is no byte target, time wins over size, and no back buffer is
        // kept.
        loadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                .setBufferDurationsMs(8000, 15000, 2500, 5000).setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(true).setBackBuffer(0, false).build();

        // When the app's external cache dir is unavailable, falls back to a hidden ".cache" folder
        // at the external storage root.
        File file = new File(((context.getExternalCacheDir() != null)? context.getExternalCacheDir() + "/Exo"
                : (Environment.getExternalStorageDirectory() + "/.cache")));

        // The caps are 20 MiB (20,971,520 bytes) here and 40 MiB in the "player" subfolder; past a
        // cap the least recently used spans are evicted.
        videoCache = new SimpleCache(file, new LeastRecentlyUsedCacheEvictor(20*1024*1024));
        playerCache = new SimpleCache(new File(file, "/player"), new LeastRecentlyUsedCacheEvictor(40*1024*1024));

        new TaskRegistry();

        extractors = new Extractor[] {new Mp4Extractor(0), new FragmentedMp4Extractor(0), new MatroskaExtractor(0)};

        Analytics.init();
    }
}
