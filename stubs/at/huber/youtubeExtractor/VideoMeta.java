// Stand-in for android-youtubeExtractor's VideoMeta (not served): the app reads nothing from it,
// so it carries nothing; the extractor hands one to onExtractionComplete.
package at.huber.youtubeExtractor;

public class VideoMeta {
    VideoMeta() {
    }
}
