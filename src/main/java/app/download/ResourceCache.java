/*
 * Keeps process-wide static state for resolving video pages: fetched VideoInfo by URL, request
 * headers by URL, URLs that loadVideoInfo refuses to fetch, and a registry of cancellation tokens.
 * loadVideoInfo serves a cached result, refuses the URL, or starts a fetch; FetchResultCallback
 * caches that fetch's result and FetchSuccessCallback hands it to validateVideos. validateVideos
 * probes items of unknown size one after another, and ValidateCallback prunes the failures. The
 * header cache is trimmed in batches that CacheClearCallback removes two seconds later.
 */
package app.download;

import android.text.TextUtils;

import bolts.CancellationTokenSource;
import bolts.Task;

import patterns.UrlPatterns;

import app.media.ErrorCallback;
import app.media.ResultCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ResourceCache {

    /**
     * When true, loadVideoInfo strips a trailing ?__a=1 from the URL before fetching.
     */
    public static boolean initialized;
    /**
     * URLs with a fetch in flight or otherwise blocked. FetchResultCallback removes a URL on
     * success or cancellation, cacheHeaders removes one when its header count changes, and
     * ValidateCallback adds one whose items all failed.
     */
    public static Set<String> pendingUrls = new HashSet<>();
    public static Map<String, VideoInfo> videoInfoCache = new HashMap<>();
    public static TaskRegistry requestManager = new TaskRegistry();
    public static final Map<String, Map<String, String>> headerCache = new HashMap<>();
    /**
     * Entries copied from headerCache and scheduled for removal; CacheClearCallback removes them
     * from both maps.
     */
    public static final Map<String, Map<String, String>> headerBackup = new HashMap<>();
    public static Pattern imageUrlPattern =
            Pattern.compile("(https?://.*\\.(?:jpg|gif|png|jpeg|js|css|srt|svg|webp|ico|woff|ts|m3u8|pnj|aspx7|woff2|ttf)\\b)");

    public static TaskRegistry getRequestManager() {
        return requestManager;
    }

    public static boolean isImageUrl(String url) {

        return imageUrlPattern.matcher(url).find()
                || url.contains("/getImage?")
                || url.contains("/image?");
    }

    /**
     * Skips null headers, asset URLs and URLs containing the excluded host string.
     */
    public static synchronized void cacheHeaders(String url, Map<String, String> headers) {

        if (null == headers || isImageUrl(url) || url.contains("google.com"))
            return;

        // A changed header count for a known URL clears its pending mark, so it can be fetched
        // again with the new headers.
        if (headerCache.containsKey(url) && headerCache.get(url).size() != headers.size()) {
            pendingUrls.remove(url);
        }
        headerCache.put(url, headers);

        int size = headerCache.size();

        // Once headerCache holds more than ten entries beyond the backup, every entry is backed up
        // for removal two seconds later. For example, 11 cached and 0 backed up gives 11 > 10, so
        // all 11 are backed up.
        if (size - headerBackup.size() > 10) {
            headerBackup.putAll(headerCache);
            Task.delay(2000).continueWith(new CacheClearCallback());
        }
    }

    /**
     * Returns true only for two specific hosts, with an optional "m." prefix, when the path has
     * the listed markers. matches() needs the whole host to fit, so other subdomains and an empty
     * host give false.
     */
    public static boolean isSiteImage(String host, String path) {

        if (TextUtils.isEmpty(host)) {
            return false;
        }

        boolean result = false;

        if (host.matches("^(m\\.)?ok\\.ru")) {
            result = path.contains("/getImage?") || path.contains("/image?");
        } else if (host.matches("^(m\\.)?vk\\.com")) {
            result = path.contains("/sticker/");
        }
        return result;
    }

    /**
     * Tests run in order: a cached result with videos, blocked or asset URLs, URLs without a path,
     * a host handler for originUrl, a handler for the Origin header, and only then a fetch.
     * Refusals call fatalErrorCallback with null when it is given; the handler cases return
     * without an error.
     */
    public static void loadVideoInfo(String originUrl,
                              String finalUrl,
                              boolean forceRefresh,
                              ResultCallback<VideoInfo> resultCallback,
                              ResultCallback<DownloadItem> callBack,
                              ErrorCallback fatalErrorCallback) {

        VideoInfo info = videoInfoCache.get(finalUrl);
        boolean correctlyFetched = null != info && !info.videos.isEmpty();


        if (correctlyFetched) {
            resultCallback.onResult(info);
            validateVideos(finalUrl, callBack);
        } else {

            if (pendingUrls.contains(finalUrl) || isImageUrl(finalUrl)
                    || finalUrl.contains("www.google.com")) {
                if (null != fatalErrorCallback) {
                    fatalErrorCallback.onError(null);
                }
                return;
            }

            String[] s = finalUrl.split("\\..*?/", 2);

            if (s.length < 2 || TextUtils.isEmpty(s[1])) {
                if (null != fatalErrorCallback) {
                    fatalErrorCallback.onError(null);
                    return;
                }
                return;
            }

            VideoInfo hostVideos = MediaUtils.findHostHandler(originUrl);

            // A handler result is delivered only when its sourceUrl is a direct or stream link,
            // and either way the method stops here. A null resultCallback skips this step.
            if (null != hostVideos && resultCallback != null) {

                if (UrlPatterns.DIRECT_LINK.matcher(hostVideos.sourceUrl).find()
                        || UrlPatterns.STREAM_LINK.matcher(hostVideos.sourceUrl).find()) {
                    resultCallback.onResult(hostVideos);
                }
                return;
            }

            Map<String, String> headers = ResourceCache.headerCache.get(finalUrl);
            String url = finalUrl;
            String headerUrl = finalUrl;

            if (null != headers && null != headers.get("Origin")) {
                headerUrl = headers.get("Origin");
            }

            // If a handler exists for the header URL, the URL is marked pending and no fetch
            // starts, so later calls for it are refused.
            if (MediaUtils.findHostHandler(headerUrl) != null) {
                pendingUrls.add(finalUrl);
                return;
            }

            pendingUrls.add(finalUrl);
            if (initialized) {
                url = finalUrl.replaceFirst("\\?__a=1$", "");
            }

            // Each fetch registers its own token, which FetchResultCallback unregisters.
            CancellationTokenSource token = requestManager.create();
            // The fetch result is handled on Task.UI_THREAD_EXECUTOR, then validation is chained on
            // dbExecutor.
            VideoFetcher.resolveVideo(url, headerCache.get(url),
                    forceRefresh, TaskRegistry.serialExecutor, token.getToken())
                    .continueWith(new FetchResultCallback(token, url, originUrl, resultCallback, fatalErrorCallback),
                            Task.UI_THREAD_EXECUTOR, null)
                    .continueWithTask(new FetchSuccessCallback(url, callBack),
                            TaskRegistry.dbExecutor, null);

        }
    }

    /**
     * Returns null when url is not cached. Otherwise it probes only items with size -1, each probe
     * built on the previous task.
     */
    public static Task<DownloadItem> validateVideos(String url, ResultCallback<DownloadItem> callback) {

        // Starts from a completed task so that the first probe has something to chain on.
        Task<DownloadItem> validTask = Task.forResult(null);
        VideoInfo info = videoInfoCache.get(url);

        if (null == info) {
            return null;
        }

        for (DownloadItem item : info.videos) {
            // A size of -1 marks an item whose size is unknown; items with a known size are not
            // probed.
            if (item.size == -1) {

                CancellationTokenSource token = requestManager.create();
                validTask = VideoFetcher.applyProbe(validTask, item,
                        TaskRegistry.dbExecutor, token.getToken());
                // Each probed item gets its own ValidateCallback on the UI thread, tied to that
                // step of the chain.
                validTask.continueWith(new ValidateCallback(token, callback, item, info, url),
                        Task.UI_THREAD_EXECUTOR, null);
            }
        }
        // Returns the last probe of the chain, or the completed start task when no item needed
        // probing.
        return validTask;
    }
}
