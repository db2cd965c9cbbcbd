package app.media;

import com.video.common.DBModel;

/**
 * One download or cut request: the media URL, the page it came from, the output file name, the
 * optional trim range (both null for a whole file) and the key that describes the chosen format.
 */
public class DownloadRequest {
    public String url;
    public String parentUrl;
    public String title;
    public long duration;
    public String trimStart;
    public String trimEnd;
    public String videoData;

    public DownloadRequest(String url) {
        this.url = url;
    }

    /**
     * Rebuilds a request from a stored row; params "a--b" give the trim range a..b.
     */
    public static DownloadRequest fromModel(DBModel model) {
        DownloadRequest request = new DownloadRequest(model.url);
        request.parentUrl = model.parentUrl;
        request.title = model.title;
        request.duration = model.duration;
        request.videoData = model.videoData;
        if (model.params != null) {
            String[] range = model.params.split("--");
            if (range.length == 2) {
                request.trimStart = range[0];
                request.trimEnd = range[1];
            }
        }
        return request;
    }
}
