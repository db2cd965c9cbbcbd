/*
 * Wraps BlockedHosts.loadHosts in a Callable so the load can be run as a task; the result is
 * always null.
 */
package app.download;

import android.content.Context;

import java.util.concurrent.Callable;

public final class BlockedHostsLoader implements Callable {

    private final Context context;

    public BlockedHostsLoader(Context context) {
        this.context = context;
    }

    @Override
    public final Object call() {
        BlockedHosts.loadHosts(context);
        return null;
    }
}
