/*
 * Path and file helpers for the save folder: unique output names, deleting files and trees,
 * reading and writing JSON lists through Moshi and Okio, and saving bitmaps as JPEG.
 * saveBitmapAsync compresses on TaskRegistry.ioExecutor, then continues with BitmapSaveTask on the
 * UI thread, and onPhotoSaved reads that boolean result. createUniqueFileName builds its path with
 * getExtension and joinPath, and writeJsonList writes through writeText.
 */
package app.download;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.moshi.Types;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import app.media.Analytics;
import app.media.AppPrefs;

import bolts.Task;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FileUtils {

    /**
     * Returns the text after the last dot, or null when there is no dot or the dot is the final
     * character. For example, "clip.mp4" gives "mp4" and "clip." gives null.
     */
    public static String getExtension(String uri) {
        int lastDot = uri.lastIndexOf('.');
        String extension = null;
        if (lastDot + 1 > 0 && uri.length() > lastDot + 1) {
            extension = uri.substring(lastDot + 1);
        }
        return extension;
    }


    /**
     * Null or empty paths and missing files are skipped, and the result of delete is not checked.
     */
    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns a path in AppPrefs.saveFolder that no existing file uses. An empty name gets a
     * random UUID with mp4, and a name with no extension keeps its text and gets mp4.
     */
    public static String createUniqueFileName(String fileName) {
        String outputFolder = AppPrefs.saveFolder;
        try {

            if (TextUtils.isEmpty(fileName)) {
                return joinPath(outputFolder, UUID.randomUUID().toString(), "mp4");
            }

            String extension = FileUtils.getExtension(fileName);

            final String name;
            if (TextUtils.isEmpty(extension)) {
                name = fileName;
                extension = "mp4";
            } else if (fileName.lastIndexOf(extension) == 1) {
                name = UUID.randomUUID().toString(); // this is only extension
            } else {
                // Cuts one character before the extension to drop the dot as well, so "movie.mp4"
                // gives "movie".
                name = fileName.substring(0, fileName.lastIndexOf(extension) - 1);
            }

            String fileNameEdited = name;
            int counter = 1;
            // Tries "name.ext", then "name (1).ext", "name (2).ext" and so on, until a candidate
            // does not exist on disk.
            while (new File(outputFolder + "/" + fileNameEdited + "." + extension).exists()) {
                fileNameEdited = String.format(Locale.US, "%s (%d)",
                        name, counter++);

                // After "name (49)" is built, counter becomes 50 and the candidate is replaced by
                // a random UUID. If that UUID also exists, the next pass goes back to numbered
                // names from "name (50)".
                if (counter == 50) {
                    fileNameEdited = UUID.randomUUID().toString();
                }
            }

            return joinPath(outputFolder, fileNameEdited, extension);
        } catch (StringIndexOutOfBoundsException e) {
            Analytics.log("a_file_name_ex", fileName);
            return joinPath(outputFolder, UUID.randomUUID().toString(), "mp4");
        }
    }

    /**
     * Joins the parts as folder/name.extension with a literal "/" separator.
     */
    public static String joinPath(String outputFolder, String name, String extension) {
        return new StringBuilder().append(outputFolder).append("/")
                .append(name + "." + extension).toString();
    }

    /**
     * Serializes the list as a JSON array with Moshi's adapter for List<resultType>, then writes
     * it as UTF-8 text through writeText.
     */
    public static <T> void writeJsonList(Type resultType, List<T> list, File file) {
        Type type = Types.newParameterizedType(List.class, resultType);
        String json = AppServices.moshi.adapter(type).toJson(list);
        writeText(json, file);
    }

    /**
     * Returns the path of the topmost ancestor of {@code file} that still reports the same total
     * space, i.e. the root of the volume holding {@code file}.
     *
     * @param file The path.
     * @return The absolute path of that ancestor, or null if {@code file} is null.
     */
    public static String getNearestExistingAncestor(File file) {
        if (file == null) {
            return null;
        }

        long rootTotalSpace = file.getTotalSpace();
        File parentFile = file;

        // Keeps climbing while the parent reports the same total space as the starting file. The
        // loop ends at the filesystem root or at the first parent whose total differs.
        while (parentFile.getParentFile() != null
                && parentFile.getParentFile().getTotalSpace() == rootTotalSpace) {
            parentFile = parentFile.getParentFile();
        }

        return parentFile.getAbsolutePath();
    }

    /**
     * Writes text to a file as UTF-8.
     */
    public static void writeText(String obj, File file) {
        // I/O errors are logged to Crashlytics and not rethrown, so callers cannot tell whether
        // the write happened.
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeString(obj, Charset.forName("utf-8"));
            sink.flush();
            sink.close();
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Deletes children depth-first before their directory and returns false at the first child
     * that fails, which leaves the remaining entries in place. Null, or a path that is neither a
     * file nor a directory, also gives false.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (String child : children) {
                    boolean success = deleteRecursively(new File(file, child));
                    if (!success) {
                        return false;
                    }
                }
                return file.delete();
            } else if (file.isFile()) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Reads a JSON list from the given source.
     */
    public static <T> List<T> readJsonList(Type type, Source in) throws IOException {
        // Try-with-resources on the parameter closes the caller's source even when reading or
        // parsing throws.
        try (in) {
            String jsonText = Okio.buffer(in)
                    .readString(Charset.forName("utf-8"));

            Type superType = Types.newParameterizedType(List.class, type);
            return (List<T>) AppServices.moshi.adapter(superType).fromJson(jsonText);
        }
    }

    /**
     * Returns null rather than an empty list when the file is missing or reading fails, so callers
     * must check for null.
     */
    public static <T> List<T> readJsonListFile(Type type, File file) {
        try {
            return readJsonList(type, Okio.source(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveBitmapAsync(Bitmap bitmap) {
        // A random UUID name in the downloader's output folder is used without checking whether
        // the file exists.
        File destinationFile = new File(AppServices.downloader.outputDir,
                UUID.randomUUID() + ".jpg");
        // The continuation is attached with continueWith, so BitmapSaveTask runs on the UI thread
        // even when compression throws.
        Task.<Object>call(() -> compressBitmap(bitmap,
                destinationFile.getAbsolutePath(), 90), TaskRegistry.ioExecutor, null)
                .continueWith(new BitmapSaveTask(destinationFile, bitmap), Task.UI_THREAD_EXECUTOR, null);
    }

    /**
     * The continuation of saveBitmapAsync (BitmapSaveTask), on the UI thread.
     */
    public static void onPhotoSaved(File destinationFile, Bitmap bitmap, Task<Object> task) {
        // Boolean.TRUE.equals treats a null result, including a faulted task, as failure. The
        // media scan and the toast therefore follow only a successful write.
        if (Boolean.TRUE.equals(task.getResult())) {
            Intent intent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(destinationFile));
            SelfApplication.instance.sendBroadcast(intent);

            Toast.makeText(SelfApplication.instance, R.string.photo_saved, Toast.LENGTH_SHORT).show();
        }

        // The bitmap is recycled whatever the outcome, so it must not be used after being passed
        // to saveBitmapAsync.
        bitmap.recycle();
    }

    /**
     * Writes the bitmap as JPEG at the given quality. Returns true once the stream is flushed, and
     * false if the file cannot be opened or the write throws.
     */
    public static boolean compressBitmap(Bitmap bitmap, String fileName,
                                         int quality) {
        File file = new File(fileName);
        try (OutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
