package app.download;

import android.graphics.Bitmap;

import task.Continuation;
import task.Task;

import java.io.File;

/**
 * Hands the file, bitmap and finished task to FileUtils.onPhotoSaved; the result is always null.
 */
public final class BitmapSaveTask implements Continuation {
    private final File file;
    private final Bitmap bitmap;

    public BitmapSaveTask(File file, Bitmap bitmap) {
        this.file = file;
        this.bitmap = bitmap;
    }

    @Override
    public final Object then(Task task) {
        FileUtils.onPhotoSaved(file, bitmap, task);
        return null;
    }
}
