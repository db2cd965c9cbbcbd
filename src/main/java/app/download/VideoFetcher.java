package app.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.CookieManager;

import app.media.Analytics;

import c.e_2;

import d.a.a.f_2;
import d.e.a.a.e.d_2;
import d.e.a.a.e.g_2;
import d.e.a.a.l.D;
import d.e.a.a.l.m;
import d.e.a.a.m.H;

import j.a.a.c_2;

import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoFetcher {
    public static Pattern TITLE_PATTERN = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);


    /**
     * Searches ok.ru for videos matching the given query.
     */
    public static c.s<List<DownloadItem>> searchVideos(String key, int limit, Executor executor) {
        return c.s.a(() -> {
            c_2 connection = (c_2) c_2.a(String.format(Locale.US, "https://ok.ru/video/search?st.cmd=video&st.psft=search&st.m=SEARCH&st.ft=search&cmd=VideoContentBlock&gwt.requested=a2d2aeT%s&st.v.sq=%s", String.valueOf(System.currentTimeMillis()), URLEncoder.encode(key, "utf-8")));
            ((c_2.Request) connection.a).l = true;
            c_2.Response response = (c_2.Response) ((c_2) connection.b("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36"))
                    .a();
            if (response.f < 200 || response.f >= 300) {
                response = null;
            }

            List<DownloadItem> links = null;
            if (null != response) {
                links = new ArrayList<>();
                Matcher matcher = Pattern.compile("href=\"/video/(\\d+)").matcher(response.a());
                while (matcher.find() && links.size() < limit) {
                    VideoInfo dataItem = OkRuParser.parseVideo("http://ok.ru/video/" + matcher.group(1));
                    if (null != dataItem && TimeFormatter.isNotEmpty(dataItem.videos)) {
                        DownloadItem link = dataItem.videos.get(0);
                        if (null == MediaUtils.findHostHandler(link.url)) {
                            String url = link.url;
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
    public static c.s<VideoInfo> resolveVideo(final String url, Map<String, String> headers, boolean reloadedUrl,
                                               Executor executor, e_2 token) {

        return c.s.a(() -> {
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
                    VideoInfo.setSourceUrl(info, baseUrl);
                }
            } else if (baseUrl.startsWith("https://m.vk.com/video-")) {
                //Trim prefix m
                int endPos = baseUrl.indexOf("m.");
                baseUrl = baseUrl.substring(0, endPos) + baseUrl.substring(endPos + 2);
            } else if (OkRuParser.urlPattern.matcher(baseUrl).find()) {
                info = OkRuParser.parseVideo(baseUrl);
            }


            if (null == info) {
                c_2 extractor = (c_2) c_2.a(baseUrl);
                //Set 8 seconds timeout
                ((c_2.Request) extractor.a).a(8000);
                ((c_2.Request) extractor.a).l = true;

                CookieManager cookieManager = CookieManager.getInstance();
                AppUtils.addCookies(extractor, cookieManager.getCookie(url));
                if (reloadedUrl) {
                    extractor.b("Mozilla/5.0 (Linux; U; Android 6.0.1; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/534.30");
                } else {
                    extractor.b("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
                }
                if (null != headers) {
                    for (Map.Entry<String, String> pair : headers.entrySet()) {
                        ((c_2.Base) extractor.a).d(pair.getKey(), pair.getValue());
                    }
                }

                //Maybe it's a link to a file
                c_2.Response response = (c_2.Response) extractor.a();
                String mimeType = response.k_3;
                if (mimeType.contains("html") || mimeType.contains("json")) {
                    String html = response.a();
                    if (null != token && token.a.o()) {
                        throw new CancellationException("cancel requested");
                    }

                    List<DownloadItem> videos = UrlExtractor.extractLinks(response.a.toString(), html);
                    if (!videos.isEmpty()) {
                        //Get page title for sane file naming
                        String title = "";
                        long startTime = System.currentTimeMillis();
                        Matcher matcher = VideoFetcher.TITLE_PATTERN.matcher(html);
                        if (matcher.find() && !TextUtils.isEmpty(matcher.group(1))) {
                            title = matcher.group(1);
                            StringBuilder newString = j.a.b.c_2.a();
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
                            title = j.a.b.c_2.a(newString);
                        }

                        startTime = (System.currentTimeMillis() - startTime);
                        String parseTime = "Parse time " + startTime;
                        List<DownloadItem> collection = new ArrayList<>();
                        collection.addAll(videos);
                        info = new VideoInfo(collection, null);
                        info.setFileName(title);
                        VideoInfo.setSourceUrl(info, baseUrl);
                    }
                } else if (MediaUtils.MIME_EXTENSIONS.containsKey(mimeType)
                        || MediaUtils.isGenericMp4(mimeType, baseUrl)) {
                    //Direct download
                    List<DownloadItem> videos = new ArrayList<>();
                    videos.add(new DownloadItem(baseUrl));
                    info = new VideoInfo(videos, null);
                    info.setFileName(null);
                    VideoInfo.setSourceUrl(info, null);
                }
            }
            return info;
        }, executor, token);
    }

    /**
     * Load video to get its size and then check if it's a video file
     */
    public static c.s<DownloadItem> applyProbe(c.s<DownloadItem> resultTask, DownloadItem source, Executor executor,
                                                e_2 token) {
        return resultTask.a(new ProbeContinuation(executor, source), token);
    }

    /**
     * Reads the headers of the source to get its size and type, then sniffs the content if needed.
     */
    public static c.s<DownloadItem> probeSource(Executor executor, DownloadItem downloadItem, boolean again) {
        return c.s.a(() -> {
            d.e.a.a.l.s httpSource = new d.e.a.a.l.s(AppUtils.getUserAgent(), null, 4000, 4000, false, null);
            D dataSource = new D(httpSource);
            m dataSpec = new m(Uri.parse(downloadItem.url), 0L, -1L, null);
            try {
                long logLength = dataSource.a(dataSpec);
                HttpURLConnection connection = httpSource.o;
                Map<String, List<String>> headers;
                if (connection == null) {
                    headers = Collections.emptyMap();
                } else {
                    headers = connection.getHeaderFields();
                }
                long length = -1L;
                if (headers.containsKey("content-length")) {
                    String text = headers.get("content-length").get(0);
                    try {
                        length = Long.parseLong(text);
                    } catch (NumberFormatException e) {
                    }
                }
                downloadItem.id = length;

                List<String> disposition = headers.get("Content-Disposition");
                if (TimeFormatter.isNotEmpty(disposition)) {
                    TextUtils.split(disposition.get(0), ";");
                } else if (downloadItem.id <= 0L) {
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

                String mimeLog = downloadItem.extension + " :mime " + downloadItem.url;
                if (MediaUtils.PASSTHROUGH_MIME.contains(mimeType) || !again) {
                    return downloadItem;
                }

                d_2 input = new d_2(dataSource, 0L, logLength);
                long startedAt = System.currentTimeMillis();
                for (g_2 sniffer : AppServices.renderers) {
                    try {
                        if (!sniffer.a(input)) {
                            continue;
                        }
                    } catch (EOFException e) {
                        continue;
                    } finally {
                        //Reset the peek position for the next sniffer
                        input.f = 0;
                    }
                    return downloadItem;
                }
                String elapsed = String.valueOf(System.currentTimeMillis() - startedAt);
            } finally {
                H.a(httpSource);
            }
            return null;
        }, executor, null);
    }

    /**
     * Search for similar videos
     */
    public static c.s<List<DownloadItem>> findSimilar(String is, int tag, Executor executor) {
        Analytics.instance.tracker.logEvent("similar_videos", null);
        return searchVideos(is, tag, executor).a(stringTask -> {
            if(stringTask.b() != null){
                return stringTask.b();
            }
            else{
                String[] title = is.split("[|&-]");
                if(title.length > 0){
                    c.s<List<DownloadItem>> result = VideoFetcher.searchVideos(title[0].trim(), tag, TaskRegistry.immediateExecutor);
                    return result.b();
                }
                return null;
            }
        });
    }


    public static c.s<List<DownloadItem>> fetchFormats(Context context, String url){
         return c.s.a(() -> {
             AsyncTask<String, Void, SparseArray<f_2>> formatFetcher = new FormatFetcher(context);
             formatFetcher.execute(url);
            List<DownloadItem> result = null;
             SparseArray<f_2> videoFormats = formatFetcher.get();
             if(null != videoFormats) {
                 int formatId;
                 if (videoFormats.indexOfKey(22) >= 0) {
                     formatId = 22;
                 } else {
                     formatId = 18;
                 }
                 f_2 videoFormat = videoFormats.get(formatId);
                 if(null != videoFormat){
                     result = new ArrayList<>();
                     DownloadItem item = new DownloadItem(videoFormat.b);
                     result.add(item);
                     c.s<DownloadItem> task = VideoFetcher.probeSource(TaskRegistry.immediateExecutor, item, true);
                     if(null == task || null == task.b()){
                         result = null;
                     }
                 }
             }
             return result;
        },TaskRegistry.ioExecutor,null);
    }
}
