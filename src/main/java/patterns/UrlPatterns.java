package patterns;

import java.util.regex.Pattern;

/**
 * Links of a host handler (YouTube) that name one video: ResourceCache delivers the handler's
 * VideoInfo only when its sourceUrl matches one of these.
 */
public final class UrlPatterns {

    /** A single video page: youtube.com/watch?v=ID, /embed/ID, /v/ID, /shorts/ID or youtu.be/ID. */
    public static final Pattern DIRECT_LINK = Pattern.compile(
            "(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/)|youtu\\.be/)[\\w-]{11}");

    /** A live stream page: youtube.com/live/ID or a channel's /live page. */
    public static final Pattern STREAM_LINK = Pattern.compile(
            "youtube\\.com/(?:live/[\\w-]+|(?:channel|c|user)/[^/?#]+/live\\b|@[^/?#]+/live\\b)");
}
