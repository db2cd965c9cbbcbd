package app.download;

import java.io.File;

/**
 * Storage volume helpers for the save-folder setting.
 */
public final class StorageUtils {

    /**
     * Maps an app-specific external dir (e.g. /storage/XXXX-XXXX/Android/data/&lt;pkg&gt;/files) to
     * the root of its volume (/storage/XXXX-XXXX). A path without /Android/ is returned as is.
     */
    public static String getRootPath(File dir) {
        String path = dir.getAbsolutePath();
        int index = path.indexOf("/Android/");
        return index > 0 ? path.substring(0, index) : path;
    }
}
