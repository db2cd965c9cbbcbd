package app.download;

import android.content.Context;
import android.util.SparseArray;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

/**
 * Fetches the stream formats of a video url, keyed by format id.
 */
public final class FormatFetcher extends YouTubeExtractor {

    /**
     * Passes the context to the superclass constructor and adds no behavior of its own.
     */
    public FormatFetcher(Context context) {
        super(context);
    }

    /**
     * The caller reads the formats through get(), so nothing is done here.
     */
    @Override
    protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
    }

}
