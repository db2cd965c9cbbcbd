/*
 * Holds a set of blocked host names loaded from a bundled asset, one per line, and checks URLs
 * against it. initialize queues the load on TaskRegistry's I/O executor, so checks made before
 * loading finishes see a partial or empty set.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Tasks;

import okio.BufferedSource;
import okio.Okio;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class BlockedHosts {
    public static Set<String> hosts = new HashSet<>();

    public static void initialize(Context context) {
        Tasks.call(TaskRegistry.ioExecutor, new BlockedHostsLoader(context));
    }

    /**
     * Lines are added as read and are not trimmed. An IOException is logged and ends loading,
     * keeping the lines read so far. Returns null in every case.
     */
    public static Object loadHosts(Context context) {
        InputStream is = null;
        BufferedSource bufferedSource = null;
        try {
            is = context.getAssets().open("out.txt");
            bufferedSource = Okio.buffer(Okio.source(is));
            while (true) {
                String line = bufferedSource.readUtf8Line();
                if (line != null) {
                    hosts.add(line);
                } else {
                    return null;
                }
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
            return null;
        } finally {
            TimeFormatter.closeQuietly(bufferedSource);
            TimeFormatter.closeQuietly(is);
        }
    }


    /**
     * A URL without a host gives a null host, which is not in the set.
     */
    public static boolean isBlockedHost(String url) {
        Uri uri = Uri.parse(url);
        return hosts.contains(uri.getHost());
    }

    public static boolean isBlankPage(String url){
        return url.startsWith("data:text/html;charset=utf-8")
                || url.startsWith("about:blank");
    }
}
