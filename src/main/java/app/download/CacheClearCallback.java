/*
 * Runs after the two-second delay set up by ResourceCache.cacheHeaders. It removes every backed-up
 * URL from the header cache, then empties the backup so counting starts again.
 */
package app.download;

import bolts.Continuation;
import bolts.Task;

import java.util.Set;

public final class CacheClearCallback implements Continuation<Void, Object> {

    @Override
    public Object then(Task<Void> task) throws Exception {

        Set<String> pages = ResourceCache.headerBackup.keySet();

        for (String pageUrl : pages) {
            ResourceCache.headerCache.remove(pageUrl);
        }

        ResourceCache.headerBackup.clear();
        return null;
    }
}
