/*
 * Turns an ok.ru video link into a VideoInfo that lists direct video URLs. parseVideo first
 * rewrites a dk/video.mp4 link to a /video/ page using its st.mvid number. It then switches the
 * path to the embed page, fetches that page with a mobile browser user agent, and pulls the
 * data-options attribute out of the HTML. That attribute holds JSON whose flashvars.metadata
 * string is itself JSON, carrying the title and a videos array. A network or JSON failure, or a
 * page with no usable URLs, yields null.
 */
package app.download;

import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.helper.HttpConnection;

import util.StringUtils;

public class OkRuParser {
    public static Pattern mvidPattern;
    public static Pattern optionsPattern;
    public static Pattern urlPattern;

    static {
        urlPattern = Pattern.compile("^http(s)?://(m.|www.)?ok.ru/(video/|dk/video.mp4)");
        // The lazy group stops at the first closing quote, which works only because quotes inside
        // the value are HTML-escaped.
        optionsPattern = Pattern.compile("data-options=\"(.*?)\"");
        // Captures the digits after st.mvid=; the group may match nothing, and parseVideo treats
        // that as no video.
        mvidPattern = Pattern.compile("st.mvid=(\\d*)");
    }

    public static VideoInfo parseVideo(String url) {
        if (url.contains("dk/video.mp4")) {
            final Matcher matcher = OkRuParser.mvidPattern.matcher(url);
            if (matcher.find() && !TextUtils.isEmpty(matcher.group(1))) {
                // videocutter.okru.url points ok.ru at another server (tests).
                url = StringUtils.newBuilder(System.getProperty("videocutter.okru.url", "https://ok.ru") + "/video/").append(matcher.group(1)).toString();
            } else {
                return null;
            }
        }
        url = url.replace("/video/", "/videoembed/");
        try {
            // ignoreContentType lets the body be read whatever content type the server reports.
            final Connection.Response response = HttpConnection.connect(url).ignoreContentType(true).userAgent("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19").execute();
            final String body = response.body();
            final Matcher optionsMatcher = OkRuParser.optionsPattern.matcher(body);
            if (optionsMatcher.find()) {
                // The attribute is HTML-escaped, so entities such as &quot; are decoded before
                // JSON parsing.
                final String options = Html.fromHtml(optionsMatcher.group(1)).toString();
                final ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
                final VideoInfo videoInfo = new VideoInfo(list, null);
                videoInfo.setFileName(null);
                VideoInfo.setPageUrl(videoInfo, url);
                final JSONObject optionsJson = new JSONObject(options);
                // getJSONObject and getString throw JSONException when flashvars or metadata is
                // missing, so such a page returns null.
                final String metadata = optionsJson.getJSONObject("flashvars").getString("metadata");
                final JSONObject metadataJson = new JSONObject(metadata);
                final JSONObject movie = metadataJson.optJSONObject("movie");
                if (movie != null) {
                    videoInfo.setFileName(movie.optString("title"));
                }
                final JSONArray jsonArray = metadataJson.getJSONArray("videos");
                for (int i = 0; i < jsonArray.length(); i++) {
                    final String videoUrl = jsonArray.getJSONObject(i).getString("url");
                    if (!TextUtils.isEmpty(videoUrl)) {
                        // Each URL is inserted at index 0, so the list ends up in reverse JSON
                        // order; a missing url key throws and aborts the whole parse, while an
                        // empty one is skipped.
                        videoInfo.videos.add(0, new DownloadItem(videoUrl));
                    }
                }
                if (!videoInfo.videos.isEmpty()) {
                    return videoInfo;
                }
            }
            return null;
        } catch (IOException ex) {
            return null;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
