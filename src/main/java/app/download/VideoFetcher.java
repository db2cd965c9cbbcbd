package app.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.CookieManager;

import app.media.Analytics;

import at.huber.youtubeExtractor.YtFile;

import bolts.CancellationToken;
import bolts.Task;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.StatsDataSource;
import com.google.android.exoplayer2.util.Util;

import org.jsoup.Connection;
import org.jsoup.helper.HttpConnection;
import org.jsoup.internal.StringUtil;

import java.io.EOFException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoFetcher {
    public static Pattern TITLE_PATTERN = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);


    /**
     * Searches ok.ru for videos matching the given query.
     */
    public static Task<List<DownloadItem>> searchVideos(String key, int limit, Executor executor) {
        return Task.call(() -> {
            // videocutter.okru.url points ok.ru at another server (tests).
            Connection connection = HttpConnection.connect(String.format(Locale.US, System.getProperty("videocutter.okru.url", "https://ok.ru") + "/video/search?st.cmd=video&st.psft=search&st.m=SEARCH&st.ft=search&cmd=VideoContentBlock&gwt.requested=a2d2aeT%s&st.v.sq=%s", String.valueOf(System.currentTimeMillis()), URLEncoder.encode(key, "utf-8")));
            connection.ignoreContentType(true);
            Connection.Response response = connection.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
                    .execute();
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                response = null;
            }

            List<DownloadItem> links = null;
            if (null != response) {
                links = new ArrayList<>();
                Matcher matcher = Pattern.compile("href=\"/video/(\\d+)").matcher(response.body());
                while (matcher.find() && links.size() < limit) {
                    VideoInfo dataItem = OkRuParser.parseVideo(System.getProperty("videocutter.okru.url", "http://ok.ru") + "/video/" + matcher.group(1));
                    if (null != dataItem && TimeFormatter.isNotEmpty(dataItem.videos)) {
                        DownloadItem link = dataItem.videos.get(0);
                        if (null == MediaUtils.findHostHandler(link.url)) {
                            links.add(link);
                        }
                    }
                }
            }
            return links;
        }, executor, null);
    }

    /**
     * Parse a webpage for download links.
     */
    public static Task<VideoInfo> resolveVideo(final String url, Map<String, String> headers, boolean reloadedUrl,
                                               Executor executor, CancellationToken token) {

        return Task.call(() -> {
            //Check for hosts with special handling
            VideoInfo info = null;
            String replace = null;
            String baseUrl = url;
            Pattern pattern = Pattern.compile("^https://(?:www\\.)?(verystream\\.(?:com|xyz))/(?:stream|e|embed)/([a-zA-Z0-9-_]+)/?");
            Matcher found = pattern.matcher(url);
            if (found.find()) {
                if (!TextUtils.isEmpty(replace)) {
                    List<DownloadItem> videos = new ArrayList<>();
                    videos.add(new DownloadItem(replace));
                    info = new VideoInfo(videos, null);
                    info.setFileName(null);
                    VideoInfo.setPageUrl(info, baseUrl);
                }
            } else if (baseUrl.startsWith("https://m.vk.com/video-")) {
                //Trim prefix m
                int endPos = baseUrl.indexOf("m.");
                baseUrl = baseUrl.substring(0, endPos) + baseUrl.substring(endPos + 2);
            } else if (OkRuParser.urlPattern.matcher(baseUrl).find()) {
                info = OkRuParser.parseVideo(baseUrl);
            }


            if (null == info) {
                Connection connection = HttpConnection.connect(baseUrl);
                //Set 8 seconds timeout
                connection.timeout(8000);
                connection.ignoreContentType(true);

                CookieManager cookieManager = CookieManager.getInstance();
                AppUtils.addCookies(connection, cookieManager.getCookie(url));
                if (reloadedUrl) {
                    connection.userAgent("Mozilla/5.0 (Linux; U; Android 6.0.1; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/534.30");
                } else {
                    connection.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
                }
                if (null != headers) {
                    for (Map.Entry<String, String> pair : headers.entrySet()) {
                        connection.header(pair.getKey(), pair.getValue());
                    }
                }

                //Maybe it's a link to a file
                Connection.Response response = connection.execute();
                String mimeType = response.contentType();
                if (mimeType.contains("html") || mimeType.contains("json")) {
                    String html = response.body();
                    if (null != token && token.isCancellationRequested()) {
                        throw new CancellationException("cancel requested");
                    }

                    List<DownloadItem> videos = UrlExtractor.extractLinks(response.url().toString(), html);
                    if (!videos.isEmpty()) {
                        //Get page title for sane file naming
                        String title = "";
                        Matcher matcher = VideoFetcher.TITLE_PATTERN.matcher(html);
                        if (matcher.find() && !TextUtils.isEmpty(matcher.group(1))) {
                            title = matcher.group(1);
                            StringBuilder newString = StringUtil.borrowBuilder();
                            boolean space = false;
                            int i = 0;
                            while (i < title.length()) {
                                int c = title.codePointAt(i);
                                boolean isSpace = c == '\u0020' || c == '\u0009' || c == '\n' || c == '\f' || c == '\r' || c == '\u00a0';
                                //Remove invisible control characters but keep spacing
                                if (isSpace) {
                                    if (!space) {
                                        newString.append(' ');
                                        space = true;
                                    }
                                } else if (!(Character.getType(c) == Character.FORMAT
                                        && ((c >= '\u200b' && c <= '\u200d') || c == '\u00ad'))) {
                                    newString.appendCodePoint(c);
                                    space = false;
                                }
                                i += Character.charCount(c);
                            }
                            title = StringUtil.releaseBuilder(newString);
                        }

                        List<DownloadItem> collection = new ArrayList<>();
                        collection.addAll(videos);
                        info = new VideoInfo(collection, null);
                        info.setFileName(title);
                        VideoInfo.setPageUrl(info, baseUrl);
                    }
                } else if (MediaUtils.MIME_EXTENSIONS.containsKey(mimeType)
                        || MediaUtils.isGenericMp4(mimeType, baseUrl)) {
                    //Direct download
                    List<DownloadItem> videos = new ArrayList<>();
                    videos.add(new DownloadItem(baseUrl));
                    info = new VideoInfo(videos, null);
                    info.setFileName(null);
                    VideoInfo.setPageUrl(info, null);
                }
            }
            return info;
        }, executor, token);
    }

    /**
     * Load video to get its size and then check if it's a video file
     */
    public static Task<DownloadItem> applyProbe(Task<DownloadItem> resultTask, DownloadItem source, Executor executor,
                                                CancellationToken token) {
        return resultTask.continueWithTask(new ProbeContinuation(executor, source), token);
    }

    /**
     * Reads the headers of the source to get its size and type, then sniffs the content if needed.
     */
    public static Task<DownloadItem> probeSource(Executor executor, DownloadItem downloadItem, boolean sniffContent) {
        return Task.call(() -> {
            DefaultHttpDataSource httpSource = new DefaultHttpDataSource(AppUtils.getUserAgent(), 4000, 4000, false, null);
            StatsDataSource dataSource = new StatsDataSource(httpSource);
            DataSpec dataSpec = new DataSpec(Uri.parse(downloadItem.url), 0L, C.LENGTH_UNSET, null);
            try {
                long streamLength = dataSource.open(dataSpec);
                // Header names are looked up case-insensitively, as in Android's HttpURLConnection
                // (the JVM's keeps the server's spelling and a null status-line key).
                Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : httpSource.getResponseHeaders().entrySet()) {
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
                long length = -1L;
                if (headers.containsKey("content-length")) {
                    String text = headers.get("content-length").get(0);
                    try {
                        length = Long.parseLong(text);
                    } catch (NumberFormatException e) {
                    }
                }
                downloadItem.size = length;

                List<String> disposition = headers.get("Content-Disposition");
                if (TimeFormatter.isNotEmpty(disposition)) {
                    TextUtils.split(disposition.get(0), ";");
                } else if (downloadItem.size <= 0L) {
                    return null;
                }

                String mimeType;
                if (headers.containsKey("Content-type")) {
                    mimeType = headers.get("Content-type").get(0);
                } else {
                    mimeType = "*/*";
                }

                String extension = MediaUtils.MIME_EXTENSIONS.get(mimeType);
                if (!TextUtils.isEmpty(extension)) {
                    downloadItem.extension = extension;
                }

                if (MediaUtils.PASSTHROUGH_MIME.contains(mimeType) || !sniffContent) {
                    return downloadItem;
                }

                DefaultExtractorInput input = new DefaultExtractorInput(dataSource, 0L, streamLength);
                for (Extractor sniffer : AppServices.extractors) {
                    try {
                        if (!sniffer.sniff(input)) {
                            continue;
                        }
                    } catch (EOFException e) {
                        continue;
                    } finally {
                        //Reset the peek position for the next sniffer
                        input.resetPeekPosition();
                    }
                    return downloadItem;
                }
            } finally {
                Util.closeQuietly(httpSource);
            }
            return null;
        }, executor, null);
    }

    /**
     * Search for similar videos
     */
    public static Task<List<DownloadItem>> findSimilar(String query, int limit, Executor executor) {
        Analytics.instance.tracker.logEvent("similar_videos", null);
        return searchVideos(query, limit, executor).continueWith(searchTask -> {
            if(TimeFormatter.isNotEmpty(searchTask.getResult())){
                return searchTask.getResult();
            }
            else{
                String[] title = query.split("[|&-]");
                if(title.length > 0){
                    Task<List<DownloadItem>> result = VideoFetcher.searchVideos(title[0].trim(), limit, TaskRegistry.immediateExecutor);
                    return result.getResult();
                }
                return null;
            }
        });
    }


    public static Task<List<DownloadItem>> fetchFormats(Context context, String url){
         return Task.call(() -> {
             AsyncTask<String, Void, SparseArray<YtFile>> formatFetcher = new FormatFetcher(context);
             formatFetcher.execute(url);
            List<DownloadItem> result = null;
             SparseArray<YtFile> videoFormats = formatFetcher.get();
             if(null != videoFormats) {
                 int formatId;
                 if (videoFormats.indexOfKey(22) >= 0) {
                     formatId = 22;
                 } else {
                     formatId = 18;
                 }
                 YtFile videoFormat = videoFormats.get(formatId);
                 if(null != videoFormat){
                     result = new ArrayList<>();
                     DownloadItem item = new DownloadItem(videoFormat.getUrl());
                     result.add(item);
                     Task<DownloadItem> task = VideoFetcher.probeSource(TaskRegistry.immediateExecutor, item, true);
                     if(null == task || null == task.getResult()){
                         result = null;
                     }
                 }
             }
             return result;
        },TaskRegistry.ioExecutor,null);
    }
}
