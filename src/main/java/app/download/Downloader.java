/*
 * Copies a remote video stream into a uniquely named local file with FFmpeg, optionally cut to a
 * start and end time, and reports the outcome through a DownloadingListener. download resolves the
 * url, builds the argument list, installs the log and progress callbacks, runs FFmpeg
 * synchronously on the calling thread and retries a failed run by calling itself with one fewer
 * retry. sessionId and retryOnFailure are shared with cancel: sessionId tells it whether to stop
 * the native run or just mark the task FAILED, and clearing retryOnFailure keeps a cancelled run
 * from being retried.
 */
package app.download;

import android.content.Context;
import android.os.Environment;

import app.media.Analytics;
import app.media.AppPrefs;
import app.media.DownloadRequest;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.crashlytics.android.Crashlytics;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Downloader {
    /**
     * Id of the task FFmpeg is running now, or -1 when none is.
     */
    public int sessionId = -1;
    /**
     * True from the first attempt on; cancel and a final outcome clear it, so a cancel between
     * attempts stops the retry chain.
     */
    public boolean retryOnFailure;
    public String outputDir;
    public LogCallback logHandler;

    public Downloader(Context context) {
        prepareStorage();
    }

    public void prepareStorage() {
        File gettoDir = new File(Environment.getExternalStorageDirectory() + "/Getto");
        if (!gettoDir.exists())
            gettoDir.mkdir();
        String folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Slash Screenshots/";
        File screenshotDir = new File(folder);

        // outputDir is set only when the folder exists or could be created; otherwise it keeps its
        // previous value.
        if (screenshotDir.exists() || screenshotDir.mkdirs()) {
            folder = screenshotDir.getAbsolutePath();
            outputDir = folder;
        }
    }


    /**
     * Only dailymotion urls are changed: Jsoup follows the redirects, and the final url is cut
     * right after its last .mp4. On an IOException the error is logged and the url is returned
     * unchanged.
     */
    public final String resolveDirectUrl(String source) {
        if (source.matches("^https://(www\\.)?dailymotion\\.com.*")) {
            try {
                Connection connection = Jsoup.connect(source);
                connection.ignoreContentType(true);
                source = connection.execute().url().toExternalForm();
                //Cut off everything after the .mp4 extension
                if (source.contains(".mp4"))
                    source = source.substring(0, source.lastIndexOf(".mp4") + 4);
            } catch (IOException e) {
                Crashlytics.logException(e);
            } catch (StringIndexOutOfBoundsException e) {
                Crashlytics.logException(e);
            }
        }
        return source;
    }

    public void download(int retries, int taskId, DownloadRequest request, DownloadingListener listener) {
        try {
            //Make sure the output dirs exist
            prepareStorage();
            new File(AppPrefs.saveFolder).mkdirs();

            //Resolve direct stream urls
            request.url = resolveDirectUrl(request.url);
            // The OR keeps a true flag through the recursive retries, which pass 2, 1 and then 0.
            retryOnFailure = retryOnFailure | (retries == 3);

            sessionId = taskId;
            String out = FileUtils.createUniqueFileName(request.title);
            List<String> args = new ArrayList<>(Arrays.asList(
                    "-y", "-reconnect", "1", "-reconnect_at_eof", "1", "-reconnect_streamed", "1",
                    "-reconnect_delay_max", "2", "-user_agent", AppUtils.getUserAgent()));
            if (request.trimStart == null) {
                args.add("-i");
                args.add(request.url);
                //For mpeg files
                if (out.endsWith(".mpeg")) {
                    args.add("-f");
                    args.add("vob");
                }
                args.add("-c");
                args.add("copy");
            } else {
                // Seeking options placed before -i make FFmpeg cut the input, so the copy holds
                // only the part from trimStart to trimEnd.
                args.addAll(Arrays.asList("-ss", String.valueOf(request.trimStart),
                        "-to", String.valueOf(request.trimEnd), "-i", request.url,
                        "-c", "copy", "-avoid_negative_ts", "1"));
            }
            //The target file
            args.add(out);
            args.add("-hide_banner");
            String[] params = args.toArray(new String[0]);
            
            // The log handler is installed once per Downloader and stays in place for later runs.
            if (null == logHandler) {
                logHandler = new NativeErrorHandler(this);
                Config.enableLogCallback(logHandler);
            }
            Config.enableStatisticsCallback(new ProgressBridge(this, request, listener));

            // If this check fails, nothing runs: the session and progress callback are cleared
            // and the run is reported as failed, so the queue goes on.
            if (!TimeFormatter.isGenuinePackage()) {
                sessionId = -1;
                Config.enableStatisticsCallback(null);
                retryOnFailure = false;
                listener.onComplete(false, null);
                return;
            }

            int exitCode = FFmpeg.execute(params);

            sessionId = -1;


            //Remove the progress callback
            Config.enableStatisticsCallback(null);
            // Exit code 0 is success. Code 255, which mobile-ffmpeg returns for a cancelled run,
            // and an exhausted retry count also end the chain without another attempt.
            if (exitCode == 0 || exitCode == 255 || retries <= 0) {
                //Reset indicator
                retryOnFailure = false;
                listener.onComplete(exitCode != 0 ? false : true, out);
            } else {
                // The wait grows with each attempt: retries 3 waits 0 ms, 2 waits 1400 ms and 1
                // waits 2800 ms before calling again with one fewer.
                Thread.sleep(1400 * (3 - retries));
                if (retryOnFailure) {
                    // The partial output of the failed attempt is deleted before the next attempt
                    // starts.
                    FileUtils.deleteFile(out);
                    download(--retries, taskId, request, listener);
                } else {
                    listener.onComplete(false, out);
                }
            }
        } catch (Error e) {
            // After an Error or an interrupt, failure is reported with a null file name.
            // An Error can come from the native run, so its session and progress callback are
            // cleared here.
            sessionId = -1;
            Config.enableStatisticsCallback(null);
            listener.onComplete(false, null);
        } catch (InterruptedException e) {
            listener.onComplete(false, null);
        }
    }



    /**
     * Negative ids are ignored. A task that FFmpeg is running now is stopped natively, and false
     * is returned. Any other task is marked FAILED in the database, and the result of that update
     * is returned.
     */
    public boolean cancel(int taskId) {
        if (taskId >= 0) {
            retryOnFailure = false;
            if (sessionId == taskId) {
                try {
                    Analytics.instance.tracker.logEvent("native_cancel", null);
                    FFmpeg.cancel();
                } catch (Error e) {
                }
                return false;
            } else {
                return AppServices.taskDatabase.updateState(taskId, "FAILED");
            }
        }
        return false;
    }

    public interface DownloadingListener {

        void onComplete(boolean success, String fileName);

        void onProgress(int progress);
    }
}
