/*
 * A Bolts continuation that, once the preceding task completes, passes its stored file, bitmap and
 * that finished task to FileUtils.onPhotoSaved, returning null.
 */
package app.download;

import android.graphics.Bitmap;

import bolts.Continuation;
import bolts.Task;

import java.io.File;

public final class BitmapSaveTask implements Continuation<Object, Object> {
    private final File file;
    private final Bitmap bitmap;

    public BitmapSaveTask(File file, Bitmap bitmap) {
        this.file = file;
        this.bitmap = bitmap;
    }

    @Override
    public final Object then(Task<Object> task) {
        FileUtils.onPhotoSaved(file, bitmap, task);
        return null;
    }
}
