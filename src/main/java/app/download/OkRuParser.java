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
        optionsPattern = Pattern.compile("data-options=\"(.*?)\"");
        mvidPattern = Pattern.compile("st.mvid=(\\d*)");
    }

    public static VideoInfo parseVideo(String s) {
        if (s.contains("dk/video.mp4")) {
            final Matcher matcher = OkRuParser.mvidPattern.matcher(s);
            if (matcher.find() && !TextUtils.isEmpty((CharSequence) matcher.group(1))) {
                // videocutter.okru.url points ok.ru at another server (tests).
                s = StringUtils.newBuilder(System.getProperty("videocutter.okru.url", "https://ok.ru") + "/video/").append(matcher.group(1)).toString();
            } else {
                return null;
            }
        }
        // The embed page carries the player settings in its data-options attribute.
        s = s.replace("/video/", "/videoembed/");
        try {
            // ignoreContentType keeps Jsoup from throwing on non-HTML responses.
            final Connection.Response response = HttpConnection.connect(s).ignoreContentType(true).userAgent("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19").execute();
            final String body = response.body();
            final Matcher matcher2 = OkRuParser.optionsPattern.matcher(body);
            if (matcher2.find()) {
                // The attribute is HTML-escaped, so entities such as &quot; are decoded before
                // JSON parsing.
                final String string = Html.fromHtml(matcher2.group(1)).toString();
                final ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
                final VideoInfo videoInfo = new VideoInfo(list, null);
                videoInfo.setFileName(null);
                VideoInfo.setPageUrl(videoInfo, s);
                final JSONObject jsonObject = new JSONObject(string);
                // metadata is a JSON string inside flashvars and is parsed a second time.
                final String string2 = jsonObject.getJSONObject("flashvars").getString("metadata");
                final JSONObject jsonObject2 = new JSONObject(string2);
                // Without "movie" the name stays null and buildFileName falls back to its default.
                final JSONObject optJSONObject = jsonObject2.optJSONObject("movie");
                if (optJSONObject != null) {
                    final VideoInfo videoInfo2 = videoInfo;
                    final String title = "title";
                    videoInfo2.setFileName(optJSONObject.optString(title));
                }
                final JSONArray jsonArray = jsonObject2.getJSONArray("videos");
                for (int i = 0; i < jsonArray.length(); i++) {
                    final String string3 = jsonArray.getJSONObject(i).getString("url");
                    if (!TextUtils.isEmpty((CharSequence) string3)) {
                        // Each URL goes in at index 0, so the list ends up reversed from the JSON
                        // array.
                        videoInfo.videos.add(0, new DownloadItem(string3));
                    }
                }
                // Null unless at least one non-empty URL was found.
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
