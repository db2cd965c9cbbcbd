// Stand-in for android-youtubeExtractor's Format (not served): the format of one stream, known only
// by its itag.
package at.huber.youtubeExtractor;

public class Format {
    private final int itag;

    Format(int itag) {
        this.itag = itag;
    }

    public int getItag() {
        return itag;
    }
}
