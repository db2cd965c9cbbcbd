package app.download;

import tasks.Continuation;
import tasks.Task;

import java.util.Set;

/**
 * Removes the entries snapshotted in headerBackup from headerCache, then empties the backup.
 */
public final class CacheClearCallback implements Continuation {

    @Override
    public Object then(Task task) throws Exception {

        Set<String> pages = ResourceCache.headerBackup.keySet();

        for (String pageUrl : pages) {
            ResourceCache.headerCache.remove(pageUrl);
        }

        ResourceCache.headerBackup.clear();
        return null;
    }
}
