/*
 * Holds static media tables and helpers used while finding downloads. It estimates a quality label
 * from a resolution and a length ratio, maps mime types to file extensions, and lists the mime
 * types accepted without content sniffing. It also keeps the url patterns of hosts that get
 * special handling.
 */
package app.download;

import com.drasavik.videocutter.SettingsActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUtils {
    /**
     * A rough weight for each resolution label; estimateQuality scales it and maps it back onto
     * the same thresholds.
     */
    public static final HashMap<String, Integer> RESOLUTION_SCORES = new HashMap<>();
    static {
        RESOLUTION_SCORES.put("240p", 1);
        RESOLUTION_SCORES.put("360p", 2);
        RESOLUTION_SCORES.put("480p", 4);
        RESOLUTION_SCORES.put("720p", 6);
        RESOLUTION_SCORES.put("1080p", 12);
        RESOLUTION_SCORES.put("4K", 28);
    }

    public static String estimateQuality(String resolution, long currentLength, long inputLength) {
        String quality = null;
        if ("None".equals(resolution)) { return quality; }
        int score = RESOLUTION_SCORES.get(resolution);
        // The score is divided by currentLength/inputLength. For example, 720p (6) with
        // currentLength 50 and inputLength 100 gives round(6 / 0.5) = 12, so the result is 1080p.
        score = Math.round(score / (currentLength * 1F / inputLength));
        if (score < 2) {
            quality = "240p";
        }else if (score < 4) {
            quality = "360p";
        }
        else if (score < 6) {
            quality = "480p";
        }
        else if (score < 12) {
            quality = "720p";
        }
        else if (score < 28) {
            quality = "1080p";
        }
        else {
            quality = "4K";
        }
        return quality;
    }

    public static Map<String, String> MIME_EXTENSIONS = new HashMap<>();
    public static Set<String> PASSTHROUGH_MIME = new HashSet<>();

    static {
        MIME_EXTENSIONS.put("video/mpeg", "mpeg");
        MIME_EXTENSIONS.put("video/mp4", "mp4");
        MIME_EXTENSIONS.put("video/quicktime", "mov");
        MIME_EXTENSIONS.put("video/3gpp", "3gp");
        MIME_EXTENSIONS.put("video/3gpp2", "3g2");
        MIME_EXTENSIONS.put("video/x-matroska", "mkv");
        MIME_EXTENSIONS.put("video/webm", "mkv");
        MIME_EXTENSIONS.put("video/mp2ts", "ts");
        MIME_EXTENSIONS.put("video/avi", "avi");
        MIME_EXTENSIONS.put("video/mp2p", "mpg");
        // Repeated keys keep the last value put, so video/mp2p maps to mpeg and video/mp2ts maps
        // to mp4.
        MIME_EXTENSIONS.put("video/mp2p", "mpeg");
        MIME_EXTENSIONS.put("video/x-ms-wmv", "wmv");
        MIME_EXTENSIONS.put("video/x-ms-asf", "asf");
        MIME_EXTENSIONS.put("video/mp2ts", "mp4");
        MIME_EXTENSIONS.put("video/x-flv", "flv");
        MIME_EXTENSIONS.put("video/x-msvideo", "avi");

        //Mime types accepted without sniffing the content
        PASSTHROUGH_MIME.add("video/avi");
        PASSTHROUGH_MIME.add("video/x-flv");
        PASSTHROUGH_MIME.add("video/mpeg");
        PASSTHROUGH_MIME.add("video/x-msvideo");
        PASSTHROUGH_MIME.add("video/x-ms-wmv");
    }

    public static boolean isGenericMp4(String fileType, String url) {
        // A server that sends a generic binary type still counts as video when the url ends in
        // .mp4.
        return  "application/octet-stream".equals(fileType) && url.endsWith(".mp4");
    }

    //Media item to potential video info including url regex
    public static HashMap<Pattern, VideoInfo> HOST_HANDLERS = new HashMap<>();

    static {
        //Youtube specific handler
        HOST_HANDLERS.put(Pattern.compile("^(https://)?(.*\\.)?youtu(\\.be|be)"), VideoInfo.DEFAULT_INFO);
    }


    /**
     * Returns null whenever showYoutube is set. Otherwise the first pattern found in src wins, and
     * its shared VideoInfo is returned after its sourceUrl is overwritten, so every caller gets
     * the same instance.
     */
    public static VideoInfo findHostHandler(String src) {
        if(!SettingsActivity.showYoutube) {
            for (Pattern h : HOST_HANDLERS.keySet()) {
                Matcher found = h.matcher(src);
                if (found.find()) {
                    HOST_HANDLERS.get(h).sourceUrl = src;
                    return HOST_HANDLERS.get(h);
                }
            }
        }
        return null;
    }
}
