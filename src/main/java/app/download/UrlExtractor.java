/*
 * Finds media links in page source with a regex chosen by the page URL and returns them as
 * DownloadItems. extractLinks picks a pattern and a per-site transform. extractMatches runs the
 * regex, skips repeated match texts, JSON-unescapes each match, applies the transform and keeps
 * non-null results, stopping at 40 links. A transform returning null drops that match.
 */
package app.download;

import com.google.android.gms.common.util.JsonUtils;

import app.media.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlExtractor {
    public static Map<String, String> patterns = new HashMap<>();

    static {
        patterns.put("youtube", "(http(s?))([^\",\\s])*");

        patterns.put("youtube_backup", "url=.*?url=");

        patterns.put("photo_basic", "(http(s?):)[^\"\\s]*\\.(flv|mp4|mkv|3g)[^\"\\s]*");
        patterns.put("flickr", "\"[^\\s\"]*(staticflickr)[^\"]*");
        // The whole match, starting at property=, is used, so extractHttpUrl trims it to begin at
        // "http".
        patterns.put("google.photos", "(?:property=\"og:video\")\\s*content=\"([^>\"]*)");
        patterns.put("google.drive", "https://drive.google.com/uc[^\"\\s]*");
    }

    /**
     * Matches "youtu.be" or "youtube" anywhere in the page URL.
     */
    public static String hostPattern = "youtu(\\.be|be)";
    public static void extractMatches(String pattern, String sourceCode, List<DownloadItem> links, AdditionalFilter additionalFilter) {
        Set<String> processed = new HashSet<>();
        Matcher matcher = Pattern.compile(pattern, 0).matcher(sourceCode);

        // The limit of 40 counts links already in the list passed in.
        while (matcher.find() && links.size() < 40) {
            String matchedString = matcher.group();
            // Duplicates are judged on the raw text, so two spellings that unescape alike are both
            // kept.
            if (!processed.add(matchedString)) continue;
            try {
                int unescapeCount = 0;
                // unescape repeatedly until the text stops changing, at most 5 times
                while (true) {
                    String unescaped = JsonUtils.unescapeString(matchedString);
                    if (!unescaped.equals(matchedString) && unescapeCount != 5) {
                        unescapeCount++;
                        matchedString = unescaped;
                        continue;
                    }
                    // After 5 steps the text may still change; it is reported and used as it
                    // stands.
                    if (unescapeCount == 5) {
                        Analytics.report("regex_unesc", matchedString);
                    }
                    String link;

                        if (additionalFilter != null)
                            link = additionalFilter.transform(matchedString);
                        else
                            link = matchedString;
                        if(link != null)
                            links.add(new DownloadItem(link));

                    break;
                }
            } catch (Exception ignored) {

            }
        }
    }

    interface AdditionalFilter {
         String transform(String link);
    }

    /**
     * Returns the text from the first "http" on, or null if there is none.
     */
    public static String extractHttpUrl(String url) {
        int index = url.indexOf("http");
        if (index >= 0) {
            return url.substring(index);
        }
        return null;
    }

    /**
     * Removes a leading quote with spaces, trailing spaces with a quote, and every "amp;", so
     * "&amp;" becomes "&".
     */
    public static String stripQuotes(String matchedString){
        return matchedString.replaceAll("^\"\\s*|\\s*\"$|amp;", "");
    }

    public static String decodeGoogleVideoUrl(String url) {
        // Rejects a URL when a listed extension such as .jpg, .js or .m3u8 ends a word in it.
        // Otherwise only googlevideo.com URLs are kept, URL-decoded so "%2F" becomes "/".
        Pattern badPattern = Pattern.compile("(https?://.*\\.(?:jpg|gif|png|jpeg|js|css|srt|svg|webp|ico|woff|ts|m3u8|pnj|aspx)\\b)");
        Matcher matcher = badPattern.matcher(url);
        if (matcher.find()) {
            return null;
        } else if (url.contains("googlevideo.com")) {
            try {
                return URLDecoder.decode(url, "utf-8");

            } catch (UnsupportedEncodingException ignored) {}
        }
        return null;
    }

    public static List<DownloadItem> extractLinks(String pageUrl, String sourceCode) {
        List<DownloadItem> links = new ArrayList<>();
        // Checks run in order, so a youtu.be or youtube host wins over the other tests; all
        // remaining pages use photo_basic with quote stripping.
        if (Pattern.compile(hostPattern).matcher(pageUrl).find()) {
            extractMatches(patterns.get("youtube"), sourceCode, links, UrlExtractor::decodeGoogleVideoUrl);
        } else if (pageUrl.contains("photos.google.com")) {
            extractMatches(patterns.get("google.photos"), sourceCode, links, UrlExtractor::extractHttpUrl);
        } else if (pageUrl.contains("drive.google.com/file/d")) {
            extractMatches(patterns.get("google.drive"), sourceCode, links, null);
        } else {
            extractMatches(patterns.get("photo_basic"), sourceCode, links, UrlExtractor::stripQuotes);
        }

        return links;
    }
}
