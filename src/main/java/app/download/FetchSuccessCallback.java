/*
 * Runs on the database executor after FetchResultCallback. When the fetched VideoInfo has videos,
 * it starts validation of the entry cached for the URL and returns a completed task; otherwise it
 * returns null.
 */
package app.download;

import bolts.Continuation;
import bolts.Task;

import app.media.ResultCallback;

public final class FetchSuccessCallback implements Continuation<VideoInfo, Task<DownloadItem>> {

    final String url;
    final ResultCallback callback;

    public FetchSuccessCallback(String pageUrl, ResultCallback callback) {

        this.url = pageUrl;
        this.callback = callback;
    }

    @Override
    public Task<DownloadItem> then(Task<VideoInfo> task) throws Exception {

        final VideoInfo info = task.getResult();

        if (null != info && !info.videos.isEmpty()) {


            ResourceCache.validateVideos(url, callback);
            return Task.forResult(null);
        } else {
            return null;
        }
    }
}
