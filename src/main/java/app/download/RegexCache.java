package app.download;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Returns the requested group of the first match, or group 0 when the index exceeds the group
 * count.
 */
public class RegexCache {

    public static Map<String, String> cache = new HashMap<>();

    public static String findGroup(String pattern, String content, int group) {

        // The key is group, pattern and content. Only hits are cached, so a miss is recomputed and
        // returns "" each time.
        if(!cache.containsKey(group + ":" + pattern + content)) {
            Pattern _pattern = Pattern.compile(pattern);
            Matcher matcher = _pattern.matcher(content);
            try {
                if (matcher.find()) {
                    String result = matcher.group(group > matcher.groupCount() ? 0 : group);
                    cache.put(group + ":" + pattern + content, result);
                    return result;

                }
            } catch (Exception ignored) {

            }
            return "";
        }
        else
            return cache.get(group + ":" + pattern + content);
    }
}
