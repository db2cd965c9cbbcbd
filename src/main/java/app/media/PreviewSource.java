package app.media;

/**
 * One request for the thumbnail player: the media URL and the clip to show, in microseconds
 * (end may be C.TIME_END_OF_SOURCE for "up to the end").
 */
public class PreviewSource {
    public final long start;
    public final long end;
    public final String url;

    public PreviewSource(long start, long end, String url) {
        this.start = start;
        this.end = end;
        this.url = url;
    }
}
